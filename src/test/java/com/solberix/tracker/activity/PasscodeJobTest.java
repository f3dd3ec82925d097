package com.solberix.tracker.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.StaticState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The passcode lock: set in Settings → Security, asked for at the next start and on a return
 * from the background; then its rules: wrong PINs, the delay after repeated failures (on the
 * server's clock after reboots), the secret answer and the refusals while setting it.
 */
@RunWith(RobolectricTestRunner.class)
public class PasscodeJobTest {

    @Before
    public void aNewInstall() throws Exception {
        StaticState.clear(ApplicationPeriodTrackerLite.class, "databaseUtilities");
        ApplicationPeriodTrackerLite.setIsHomePageCreated(false);
    }

    @Test
    public void aPinSetInSecurityIsAskedForAtTheNextStart() throws Exception {
        ActivityController<ActivityHome> home = Robolectric.buildActivity(ActivityHome.class).setup();
        home.get().findViewById(R.id.button_home_settings).performClick();
        ActivitySettings settings = Robolectric.buildActivity(ActivitySettings.class,
                shadowOf(home.get()).getNextStartedActivity()).setup().get();
        ((View) findByText(settings, settings.getString(R.string.activity_settings_security)).getParent()).performClick();
        ActivitySecurity security = Robolectric.buildActivity(ActivitySecurity.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();

        security.findViewById(R.id.toggle_password).performClick();
        // The PIN is entered twice. The first screen finishes and opens the second, which carries
        // the first entry.
        ActivitySetPasscode first = open(shadowOf(security).getNextStartedActivity());
        type(first, "1234");
        assertTrue(first.isFinishing());
        ActivitySetPasscode second = open(shadowOf(first).getNextStartedActivity());
        type(second, "1234");
        // A matching second entry opens the secret question dialog, and the lock is set only after
        // that dialog is filled in.
        Dialog secret = ShadowDialog.getLatestDialog();
        ((EditText) secret.findViewById(R.id.dialog_edit_security_question)).setText("Pet?");
        ((EditText) secret.findViewById(R.id.dialog_edit_security_answer)).setText("Rex");
        secret.findViewById(R.id.button_ok).performClick();
        assertTrue(second.isFinishing());
        assertTrue(ApplicationPeriodTrackerLite.isPasswordProtected());
        // Home is torn down so the splash below acts as a fresh start.
        home.pause().stop().destroy();

        // the next start: the splash asks for the PIN, whose result opens home
        ActivitySplash splash = Robolectric.buildActivity(ActivitySplash.class).setup().get();
        // The splash does not start its next screen at once. This polls up to 50 times at 100 ms,
        // about 5 s, idling the main looper each time.
        for (int i = 0; i < 50 && shadowOf(splash).peekNextStartedActivity() == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        ShadowActivity.IntentForResult lock = shadowOf(splash).getNextStartedActivityForResult();
        assertEquals(1444, lock.requestCode);
        assertEquals(ActivitySetPasscode.STATE_ENTER, lock.intent.getIntExtra("state", 0));
        ActivitySetPasscode enter = open(lock.intent);
        type(enter, "1234");
        assertTrue(enter.isFinishing());
        // The result is handed to the splash by hand, since the test opened the lock screen
        // itself.
        splash.onActivityResult(lock.requestCode, shadowOf(enter).getResultCode(), null);
        assertEquals(ActivityHome.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aReturnAfterMoreThanTwoSecondsAsksForThePin() throws Exception {
        ApplicationPeriodTrackerLite.setPasswordProtect(true, "1234");
        ActivityController<ActivityHome> home = Robolectric.buildActivity(ActivityHome.class).setup();
        assertNull(shadowOf(home.get()).getNextStartedActivity());

        home.pause().stop();
        // Returning at once asks for no PIN.
        home.restart().start().resume();
        assertNull(shadowOf(home.get()).getNextStartedActivity());

        home.pause().stop();
        // 2100 ms is past the two seconds after which a return asks for the PIN.
        Thread.sleep(2100);
        home.restart().start().resume();
        Intent lock = shadowOf(home.get()).getNextStartedActivity();
        assertEquals(ActivitySetPasscode.STATE_RESUME, lock.getIntExtra("state", 0));
        ActivitySetPasscode resume = open(lock);
        type(resume, "1234");
        assertTrue(resume.isFinishing());
    }

    @Test
    public void wrongPinsAreRefusedAndTheSixthStartsADelay() {
        ApplicationPeriodTrackerLite.setPasswordProtect(true, "1234");
        ActivitySetPasscode enter = open(enterIntent());
        // Two digits are typed and then deleted three times, so the third delete finds nothing to
        // remove.
        type(enter, "12");
        enter.deleteNumClick(null);
        enter.deleteNumClick(null);
        enter.deleteNumClick(null); // nothing is left to delete: an empty entry is not checked
        assertEquals(View.GONE, enter.findViewById(R.id.textview_failed_attempts).getVisibility());

        // The first wrong PIN shows the single-failure message and clears the entry.
        type(enter, "1111");
        assertFalse(enter.isFinishing());
        assertEquals(enter.getString(R.string.passcode_delay_failed_attempt), text(enter, R.id.textview_failed_attempts));
        assertEquals("", text(enter, R.id.passcode_1));
        // Four more wrong PINs make five in total, still without a block.
        for (int i = 0; i < 4; i++) {
            type(enter, "4321");
        }
        assertEquals(View.GONE, enter.findViewById(R.id.layout_block_view).getVisibility());
        // The sixth failure blocks for a minute, and the message counts 6.
        type(enter, "4321");
        assertEquals(enter.getString(R.string.passcode_delay_failed_attempts, 6), text(enter, R.id.textview_failed_attempts));
        assertEquals(enter.getString(R.string.passcode_try_again_1_minute), text(enter, R.id.textview_enter_passcode));
        assertEquals(View.VISIBLE, enter.findViewById(R.id.layout_block_view).getVisibility());

        // the delay holds at the next start; once it is over, the seventh failure blocks for five minutes
        assertEquals(View.VISIBLE, open(enterIntent()).findViewById(R.id.layout_block_view).getVisibility());
        // 61 s moves the looper clock past the one-minute delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals(View.GONE, enter.findViewById(R.id.layout_block_view).getVisibility());
        type(enter, "4321");
        assertEquals(enter.getString(R.string.passcode_try_again_in_minutes, 5), text(enter, R.id.textview_enter_passcode));
    }

    @Test
    public void afterRebootsTheDelayRunsOnTheServersClock() throws Exception {
        ApplicationPeriodTrackerLite.setPasswordProtect(true, "1234");
        // Ten failures and five recorded reboots, with the delay ending 30 * 60 + 30 = 1830 s from
        // now, which is shown as 30 minutes.
        ApplicationPeriodTrackerLite.setFailedAttemptsToOpenPasscode(10);
        for (int i = 0; i < 5; i++) {
            ApplicationPeriodTrackerLite.setRebootedRealElapsedTime();
        }
        Calendar end = Calendar.getInstance();
        end.add(Calendar.SECOND, 30 * 60 + 30);
        ApplicationPeriodTrackerLite.setPasscodeDelayTimeEnd(end);

        ActivitySetPasscode enter = open(enterIntent());
        String tryAgain = enter.getString(R.string.passcode_try_again_in_minutes, 30);
        // Polls up to 100 times at 100 ms, about 10 s, for the text to change.
        for (int i = 0; i < 100 && !tryAgain.equals(text(enter, R.id.textview_enter_passcode)); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // without the server's time the 10 failures would block for 12 hours
        assertEquals(tryAgain, text(enter, R.id.textview_enter_passcode));
        assertEquals(View.VISIBLE, enter.findViewById(R.id.layout_block_view).getVisibility());
    }

    @Test
    public void theSecretAnswerResetsTheLockAndOpensHome() {
        ApplicationPeriodTrackerLite.setPasswordProtect(true, "1234");
        ApplicationPeriodTrackerLite.setSecretQuestion("Pet?");
        ApplicationPeriodTrackerLite.setSecretAnswer("Rex");
        ActivitySetPasscode enter = open(enterIntent());

        // "" and "Max" are refused, while "rex" matches "Rex", so the answer is checked without
        // regard to case.
        String[] answers = {"", "Max", "rex"};
        String[] refusals = {enter.getString(R.string.please_enter_answer), enter.getString(R.string.answer_no_match)};
        for (int i = 0; i < answers.length; i++) {
            enter.findViewById(R.id.imagebutton_reset_password).performClick();
            Dialog reset = ShadowDialog.getLatestDialog();
            assertEquals("Pet?", ((TextView) reset.findViewById(R.id.dialog_text_question)).getText().toString());
            ((EditText) reset.findViewById(R.id.dialog_edit_security_answer)).setText(answers[i]);
            reset.findViewById(R.id.button_reset).performClick();
            // The third answer gets no refusal, because it unlocks.
            if (i < refusals.length) {
                assertEquals(refusals[i], alertMessage());
                assertTrue(ApplicationPeriodTrackerLite.isPasswordProtected());
            }
        }
        assertFalse(ApplicationPeriodTrackerLite.isPasswordProtected());
        assertTrue(enter.isFinishing());
        assertEquals(ActivityHome.class.getName(), shadowOf(enter).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void settingRefusesAMismatchAndAnEmptyQuestionOrAnswer() {
        // The second step of setting the PIN, carrying the first entry "1234".
        Intent second = new Intent().putExtra("state", ActivitySetPasscode.STATE_SET_SECOND).putExtra("pin", "1234");
        ActivitySetPasscode set = open(second);
        type(set, "1235");
        assertEquals(set.getString(R.string.passcode_no_match), alertMessage());
        // After the mismatch alert, the neutral button goes back to the first entry.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ActivitySetPasscode.STATE_SET_FIRST, shadowOf(set).getNextStartedActivity().getIntExtra("state", 0));

        set = open(second);
        type(set, "1234");
        Dialog secret = ShadowDialog.getLatestDialog();
        ((EditText) secret.findViewById(R.id.dialog_edit_security_answer)).setText("Rex");
        // The question is empty here, so it is refused even though an answer is given.
        secret.findViewById(R.id.button_ok).performClick();
        assertEquals(set.getString(R.string.please_enter_question), alertMessage());
        ((EditText) secret.findViewById(R.id.dialog_edit_security_question)).setText("Pet?");
        ((EditText) secret.findViewById(R.id.dialog_edit_security_answer)).setText("");
        secret.findViewById(R.id.button_ok).performClick();
        assertEquals(set.getString(R.string.please_enter_answer), alertMessage());
        // Neither refusal sets the lock or closes the screen.
        assertFalse(ApplicationPeriodTrackerLite.isPasswordProtected());
        assertFalse(set.isFinishing());
    }

    private static Intent enterIntent() {
        return new Intent().putExtra("state", ActivitySetPasscode.STATE_ENTER);
    }

    private static ActivitySetPasscode open(Intent intent) {
        assertNotNull(intent);
        return Robolectric.buildActivity(ActivitySetPasscode.class, intent).setup().get();
    }

    /** Taps the keypad's digits; the fourth is checked after the screen's short delay. */
    private static void type(ActivitySetPasscode screen, String digits) {
        for (char digit : digits.toCharArray()) {
            // Each keypad key is found by a tag equal to its digit.
            screen.findViewById(R.id.root).findViewWithTag(String.valueOf(digit)).performClick();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    private static String alertMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static View findByText(Activity activity, String label) {
        return Screens.findByText(activity.findViewById(R.id.root), label);
    }
}
