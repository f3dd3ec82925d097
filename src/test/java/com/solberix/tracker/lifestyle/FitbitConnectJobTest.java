package com.solberix.tracker.lifestyle;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.StaticState;
import com.solberix.tracker.activity.ActivityAddNote;
import com.solberix.tracker.activity.ActivityLogIn;
import com.solberix.tracker.container.FitbitProfile;
import com.solberix.tracker.engines.OnReplacementServer;
import com.solberix.tracker.engines.UserAccountEngine;
import com.solberix.tracker.utils.CommonUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.HttpCookie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Fitbit as another source of the day's steps: the steps screen of the day entry opens the other sources
 * screen, whose switch asks the server for the Fitbit consent page; the browser comes back to the app through its
 * ptracker://fitbit link, the next login hands the app the token, and the switch turned off disconnects the type.
 * Then the ways it fails: no account, a session the server ended, and the statuses the link brings back.
 */
@RunWith(RobolectricTestRunner.class)
public class FitbitConnectJobTest extends OnReplacementServer {

    /**
     * Static state outlives a test in the same run, so the Fitbit profile singleton and the
     * account engine's user are dropped first; each test starts with no account and no Fitbit
     * token.
     */
    @Before
    public void noAccountYet() throws Exception {
        StaticState.clear(FitbitProfile.class, "instance");
        UserAccountEngine.stop();
        UserAccountEngine.userInfo = null;
    }

    /**
     * setup() takes the screen through create, start and resume, so it has read its intent by the
     * time it is returned.
     */
    private static ActivityLifestyleOtherSources openOtherSources(Intent intent) {
        return Robolectric.buildActivity(ActivityLifestyleOtherSources.class, intent).setup().get();
    }

    /**
     * The browser's return reaches the app as a VIEW intent carrying the link as data; each return
     * builds a new screen from it.
     */
    private static ActivityLifestyleOtherSources returnFromBrowser(String link) {
        return openOtherSources(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
    }

    private static Switch fitbitSwitch(Activity screen) {
        return (Switch) screen.findViewById(R.id.toggle_fitbit);
    }

    /** The other sources row of the steps screen: its value, and the screen it opens. */
    private static TextView otherSourcesValue(Activity steps) {
        // The row is found by its tag inside the steps section, and its value is the generic value
        // view within that row.
        return (TextView) steps.findViewById(R.id.layout_steps_section).findViewWithTag("other_sources")
                .findViewById(R.id.textview_generic_value);
    }

    /**
     * Building the screen from the very intent the row started keeps its extras; the "step" extra
     * tells the screen which type its switch is for.
     */
    private static ActivityLifestyleOtherSources openFromSteps(Activity steps) {
        steps.findViewById(R.id.layout_steps_section).findViewWithTag("other_sources").performClick();
        Intent intent = shadowOf(steps).getNextStartedActivity();
        assertEquals("step", intent.getStringExtra("information_type"));
        return openOtherSources(intent);
    }

    /**
     * The loading layout goes GONE once the server has answered, so the test waits on it and does
     * not race the request thread.
     */
    private static void waitForTheServer(View loading) throws InterruptedException {
        waitFor(() -> loading.getVisibility() == View.GONE);
    }

    @Test
    public void stepsAreConnectedThroughTheConsentAndTheAppLinkThenDisconnected() throws Exception {
        String email = newEmail();
        signUpAndLogIn(email, "secret1");
        ActivityAddNote addNote = LifestyleScreens.today().get();
        addNote.findViewById(R.id.layout_add_note_steps).performClick();
        ActivityController<ActivityStepsSettings> steps = LifestyleScreens.started(addNote, ActivityStepsSettings.class);
        // Empty while no other source is connected.
        assertEquals("", otherSourcesValue(steps.get()).getText().toString());

        // the switch asks for the consent page, which opens in the browser
        ActivityLifestyleOtherSources otherSources = openFromSteps(steps.get());
        assertFalse(fitbitSwitch(otherSources).isChecked());
        fitbitSwitch(otherSources).performClick();
        // The consent URL comes back asynchronously, so the browser intent exists only after the
        // server's reply.
        waitFor(() -> shadowOf(otherSources).peekNextStartedActivity() != null);
        Intent browser = shadowOf(otherSources).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The screen finishes itself when it hands off to the browser.
        assertTrue(otherSources.isFinishing());

        // the person consents; the browser follows the app's link back
        String consent = browser.getDataString().substring(CommonUtils.getHostServer().length());
        // Element 3 of the reply is used as the link the browser follows back to the app.
        String link = http("GET", consent, null)[3];
        ActivityLifestyleOtherSources back = returnFromBrowser(link);
        // A first use of the consent page turns the switch on without any alert.
        assertTrue(fitbitSwitch(back).isChecked());
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());

        // the browser asked again with the used page: the link brings status 4
        ActivityLifestyleOtherSources again = returnFromBrowser(http("GET", consent, null)[3]);
        assertFalse(fitbitSwitch(again).isChecked());
        assertEquals(again.getString(R.string.fitbit_invalid_token), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // the next login (the app's, back in front) hands over the token; the steps screen names the source
        logIn(email, "secret1");
        steps.pause().resume();
        assertEquals(steps.get().getString(R.string.fitbit_text), otherSourcesValue(steps.get()).getText().toString());

        // turned off: the server drops the type, and the next login leaves it off
        ActivityLifestyleOtherSources turnOff = openFromSteps(steps.get());
        assertTrue(fitbitSwitch(turnOff).isChecked());
        fitbitSwitch(turnOff).performClick();
        // The switch turned off sends a request, so its effect is checked only after the loading
        // layout is gone.
        waitForTheServer(turnOff.findViewById(R.id.layout_other_sources_loading));
        assertFalse(FitbitProfile.getInstance().isTypeEnabled("step"));
        // A fresh login reads the enabled types from the server again, and the empty string means
        // none are left.
        logIn(email, "secret1");
        assertEquals("", FitbitProfile.getInstance().getEnabledTypesString());
    }

    @Test
    public void withoutASessionTheAppAsksToSignInAndTheFailedStatusesAreShown() throws Exception {
        // This intent is for the sleep type and is built directly, not from a steps screen.
        Intent sleep = new Intent(ApplicationPeriodTrackerLite.getInstance(), ActivityLifestyleOtherSources.class)
                .putExtra("information_type", "sleep");

        // no account: sign in first
        ActivityLifestyleOtherSources screen = openOtherSources(sleep);
        fitbitSwitch(screen).performClick();
        // With no account the switch springs back off before any request is made.
        assertFalse(fitbitSwitch(screen).isChecked());
        AlertDialog signIn = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(R.string.fitbit_sign_in_message), shadowOf(signIn).getMessage().toString());
        // The negative button of this alert leads to the login screen; idling the main looper runs
        // the work the click posts.
        signIn.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ActivityLogIn.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        // an account whose session the server has ended: the server refuses, and the app asks to sign in again
        signUpAndLogIn(newEmail(), "secret1");
        // Logging out each of the app's cookies straight on the server ends the session while the
        // app still holds the cookies and takes itself for logged in.
        for (HttpCookie cookie : UserAccountEngine.globalCookieManager.getCookieStore().getCookies()) {
            http("GET", "logout.json", null, "Cookie", cookie.toString());
        }
        screen = openOtherSources(sleep);
        fitbitSwitch(screen).performClick();
        waitForTheServer(screen.findViewById(R.id.layout_other_sources_loading));
        assertFalse(fitbitSwitch(screen).isChecked());
        // A new alert, not the one from the first case, so the message below comes from the
        // server's refusal.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() != signIn);
        assertEquals(screen.getString(R.string.fitbit_sign_in_message),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // the link back from the consent page with the other failed statuses (4 is the server's, above)
        int[][] failures = {{2, R.string.fitbit_access_denied}, {3, R.string.fitbit_account_taken}};
        // Each pair is a status the link can carry and the message it must show; status 1 is
        // success, and 4 comes from the server above.
        for (int[] failure : failures) {
            // These links are built by hand, without the server.
            screen = returnFromBrowser("ptracker://fitbit?status=" + failure[0]);
            AlertDialog failed = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(screen.getString(R.string.fitbit_import_failed), shadowOf(failed).getTitle().toString());
            assertEquals(screen.getString(failure[1]), shadowOf(failed).getMessage().toString());
            assertFalse(fitbitSwitch(screen).isChecked());
        }
    }
}
