package com.solberix.tracker.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.StaticState;
import com.solberix.tracker.utils.TemperatureWeightUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start of the app: a new install goes Splash → Get Started → (Skip) → Home, Sign up and Log
 * in being offered beside Skip, and the next start goes from the splash straight to Home.
 */
@RunWith(RobolectricTestRunner.class)
public class StartJobTest {

    @Before
    public void aNewInstall() throws Exception {
        // Static state of the app outlives a test: the cached database helper and the home flag.
        StaticState.clear(ApplicationPeriodTrackerLite.class, "databaseUtilities");
        // If this flag stayed set, a splash would take Home as already open and would not start
        // it.
        ApplicationPeriodTrackerLite.setIsHomePageCreated(false);
    }

    @Test
    public void aNewInstallShowsGetStartedSkipGoesHomeAndTheNextStartGoesStraightHome() throws Exception {
        ActivitySplash splash = Robolectric.buildActivity(ActivitySplash.class).setup().get();
        Intent getStartedIntent = shadowOf(splash).getNextStartedActivity();
        assertEquals(ActivityGetStarted.class.getName(), getStartedIntent.getComponent().getClassName());
        // The splash finishes, so it does not stay behind the next screen.
        assertTrue(splash.isFinishing());

        ActivityGetStarted getStarted = Robolectric.buildActivity(ActivityGetStarted.class, getStartedIntent).setup().get();
        click(getStarted, getStarted.getString(R.string.activity_getstarted_button));
        Intent signupIntent = shadowOf(getStarted).getNextStartedActivity();
        assertEquals(ActivityFirstLaunchSignup.class.getName(), signupIntent.getComponent().getClassName());

        ActivityFirstLaunchSignup signup = Robolectric.buildActivity(ActivityFirstLaunchSignup.class, signupIntent).setup().get();
        // Sign up and Log in open their screens
        String[] labels = {signup.getString(R.string.activity_first_launch_sign_up), signup.getString(R.string.activity_first_launch_log_in)};
        List<Class<? extends Activity>> screens = Arrays.asList(ActivityNewAccount.class, ActivityLogIn.class);
        for (int i = 0; i < labels.length; i++) {
            click(signup, labels[i]);
            Intent opened = shadowOf(signup).getNextStartedActivity();
            assertEquals(screens.get(i).getName(), opened.getComponent().getClassName());
            // Each screen is built once to show it opens. getNextStartedActivity also removes the
            // intent it returns, so the next click is read fresh.
            Robolectric.buildActivity(screens.get(i), opened).setup();
        }
        click(signup, signup.getString(R.string.activity_first_launch_skip));
        Intent homeIntent = shadowOf(signup).getNextStartedActivity();
        assertEquals(ActivityHome.class.getName(), homeIntent.getComponent().getClassName());
        assertTrue(signup.isFinishing());

        ActivityController<ActivityHome> home = Robolectric.buildActivity(ActivityHome.class, homeIntent).setup();
        // Creating Home ends the first start.
        assertFalse(ApplicationPeriodTrackerLite.isFirstStart());
        // Home is destroyed so its flag clears, and the second splash runs its normal course.
        home.pause().stop().destroy();

        // second start, the app having been closed
        ActivitySplash secondSplash = Robolectric.buildActivity(ActivitySplash.class).setup().get();
        // Nothing is started at once; the splash goes on after its timer.
        assertNull(shadowOf(secondSplash).peekNextStartedActivity());
        Intent next = waitForStartedActivity(secondSplash);
        assertNotNull(next);
        assertEquals(ActivityHome.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void theFirstStartEndsOnceAndAStartWhileHomeIsOpenReturnsToIt() throws Exception {
        ActivityController<ActivityHome> firstHome = Robolectric.buildActivity(ActivityHome.class).setup();
        assertFalse(ApplicationPeriodTrackerLite.isFirstStart());
        assertFalse(TemperatureWeightUtils.isCelsius()); // the first start sets the default unit
        assertTrue(ApplicationPeriodTrackerLite.getIsHomePageCreated());

        // A start while home is open (e.g. from the widget) finishes the splash without a new home.
        ActivitySplash splash = Robolectric.buildActivity(ActivitySplash.class).setup().get();
        // Waits at most 50 × 100 ms = 5 s, running the main looper on each pass.
        for (int i = 0; i < 50 && !splash.isFinishing(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(splash.isFinishing());
        assertNull(shadowOf(splash).peekNextStartedActivity());

        // A later home page leaves the unit the user chose.
        TemperatureWeightUtils.setCelsius();
        firstHome.pause().stop().destroy();
        // Destroying Home clears the flag.
        assertFalse(ApplicationPeriodTrackerLite.getIsHomePageCreated());
        Robolectric.buildActivity(ActivityHome.class).setup();
        assertTrue(TemperatureWeightUtils.isCelsius());
    }

    /** The splash goes on after its timer, on a thread of its own. */
    private static Intent waitForStartedActivity(Activity activity) throws InterruptedException {
        // Gives up after 50 × 100 ms = 5 s and returns null, which the caller's assertNotNull then
        // reports.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(activity).getNextStartedActivity();
            if (intent != null) {
                return intent;
            }
            Thread.sleep(100);
        }
        return null;
    }

    private static void click(Activity activity, String label) {
        // The search covers only the views under R.id.root, and gives null when no view has the
        // label.
        View view = Screens.findByText(activity.findViewById(R.id.root), label);
        assertNotNull("no view labelled " + label, view);
        assertTrue(view.performClick());
    }
}
