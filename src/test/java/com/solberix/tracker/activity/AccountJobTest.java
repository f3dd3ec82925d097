package com.solberix.tracker.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.engines.UserAccountEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import replacement.AccountBackend;

import static com.solberix.tracker.activity.Screens.tap;
import static com.solberix.tracker.activity.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The backup account through its screens against the replacement server: sign up, the
 * activation wait and resend, log in, log out and delete; then the refusals they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountJobTest extends ServerScreens {

    @Test
    public void signUpFromSettingsWaitsForActivationAndResendsTheMail() throws Exception {
        String email = newEmail();
        ActivitySettings settings = Robolectric.buildActivity(ActivitySettings.class).setup().get();
        tapRow(settings.findViewById(R.id.textview_account_subtitle));
        Intent generalIntent = shadowOf(settings).getNextStartedActivity();
        assertStarts(ActivityGeneralSignup.class, generalIntent);

        ActivityController<ActivityGeneralSignup> general = Robolectric.buildActivity(ActivityGeneralSignup.class, generalIntent).setup();
        tap(general.get(), R.string.activity_general_signup_create);
        Intent newAccountIntent = shadowOf(general.get()).getNextStartedActivity();
        assertStarts(ActivityNewAccount.class, newAccountIntent);

        ActivityNewAccount newAccount = Robolectric.buildActivity(ActivityNewAccount.class, newAccountIntent).setup().get();
        type(newAccount, R.id.edittext_email, email);
        type(newAccount, R.id.edittext_password, "secret1");
        type(newAccount, R.id.edittext_confirm, "secret1");
        tap(newAccount, R.string.button_next);
        Intent almostIntent = waitForStarted(newAccount);
        assertStarts(ActivityBackupAlmost.class, almostIntent);

        ActivityBackupAlmost almost = Robolectric.buildActivity(ActivityBackupAlmost.class, almostIntent).setup().get();
        tap(almost, R.string.button_done);
        assertEquals(Activity.RESULT_OK, shadowOf(almost).getResultCode());
        shadowOf(newAccount).receiveResult(almostIntent, Activity.RESULT_OK, null);
        assertTrue(newAccount.isFinishing());

        // the sign-up logged in: the account waits for its activation
        waitFor(() -> UserAccountEngine.getStatus() == UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_INACTIVE);
        shadowOf(general.get()).receiveResult(newAccountIntent, Activity.RESULT_OK, null);
        general.pause().resume();
        assertEquals(View.VISIBLE, general.get().findViewById(R.id.layout_general_signup_inactive_container).getVisibility());
        assertEquals(email, text(general.get(), R.id.textview_general_signup_account_details));
        assertEquals(general.get().getString(R.string.account_message_2, "" + AccountBackend.ACTIVATION_DAYS),
                text(general.get(), R.id.textview_general_signup_inactive_message));

        // Settings now opens the waiting page, and its account row the resend page
        tapRow(settings.findViewById(R.id.textview_account_subtitle));
        Intent waitIntent = shadowOf(settings).getNextStartedActivity();
        assertStarts(ActivityBackupAccountWait.class, waitIntent);
        ActivityBackupAccountWait wait = Robolectric.buildActivity(ActivityBackupAccountWait.class, waitIntent).setup().get();
        assertEquals(email, text(wait, R.id.text_account));
        assertEquals("Monthly", text(wait, R.id.text_backup_schedule));
        tapRow(wait.findViewById(R.id.text_account));
        Intent resendIntent = shadowOf(wait).getNextStartedActivity();
        assertStarts(ActivityBackupAccountResend.class, resendIntent);

        ActivityBackupAccountResend resend = Robolectric.buildActivity(ActivityBackupAccountResend.class, resendIntent).setup().get();
        tap(resend, R.string.activity_backup_account_resend_button);
        AlertDialog sent = waitForDialog(null);
        assertEquals(resend.getString(R.string.resend_activation_alert_text, email), message(sent));
        press(sent, DialogInterface.BUTTON_NEUTRAL);
        assertEquals(1222, shadowOf(resend).getResultCode());
        shadowOf(wait).receiveResult(resendIntent, 1222, null);
        assertTrue(wait.isFinishing());
    }

    @Test
    public void logInFromSettingsChoosesTheScheduleOpensTheBackupPageAndLogsOut() throws Exception {
        String email = activatedAccount("secret1");
        ActivitySettings settings = Robolectric.buildActivity(ActivitySettings.class).setup().get();
        tapRow(settings.findViewById(R.id.textview_account_subtitle));
        ActivityGeneralSignup general = Robolectric.buildActivity(ActivityGeneralSignup.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();
        tap(general, R.string.activity_general_signup_log_in);
        Intent logInIntent = shadowOf(general).getNextStartedActivity();
        assertStarts(ActivityLogIn.class, logInIntent);

        ActivityLogIn logIn = Robolectric.buildActivity(ActivityLogIn.class, logInIntent).setup().get();
        type(logIn, R.id.edittext_email, email);
        type(logIn, R.id.edittext_password, "secret1");
        tapRow(logIn.findViewById(R.id.textview_sign_in));
        Intent scheduleIntent = waitForStarted(logIn);
        assertStarts(ActivityBackupSchedule.class, scheduleIntent);
        assertTrue(logIn.isFinishing());
        assertEquals(UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_ACTIVE, UserAccountEngine.getStatus());

        ActivityBackupSchedule schedule = Robolectric.buildActivity(ActivityBackupSchedule.class, scheduleIntent).setup().get();
        tap(schedule, R.string.activity_backup_schedule_manual);
        tap(schedule, R.string.button_done);
        Intent backupIntent = shadowOf(schedule).getNextStartedActivity();
        assertStarts(ActivityBackup.class, backupIntent);

        // a new install has nothing to back up: the backup page offers a restore
        ActivityBackup backup = Robolectric.buildActivity(ActivityBackup.class, backupIntent).setup().get();
        assertEquals(email, text(backup, R.id.text_account));
        assertEquals("Manual", text(backup, R.id.text_backup_schedule));
        assertEquals(backup.getString(R.string.activity_backup_support_would_you_like), message(waitForDialog(null)));

        tapRow(backup.findViewById(R.id.text_account));
        Intent accountIntent = shadowOf(backup).getNextStartedActivity();
        assertStarts(ActivityBackupAccountDeleteOrLogOut.class, accountIntent);
        ActivityBackupAccountDeleteOrLogOut account = Robolectric.buildActivity(ActivityBackupAccountDeleteOrLogOut.class, accountIntent).setup().get();
        assertEquals(email, text(account, R.id.edittext_email));
        tap(account, R.string.activity_backup_account_log_out);
        press(waitForDialog(null), DialogInterface.BUTTON_POSITIVE);
        waitFor(account::isFinishing);
        assertEquals(UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_LOGGED_OUT, UserAccountEngine.getStatus());
        assertEquals(1222, shadowOf(account).getResultCode());
        shadowOf(backup).receiveResult(accountIntent, 1222, null);
        assertTrue(backup.isFinishing());

        // logged out, Settings offers the sign-up page again
        tapRow(settings.findViewById(R.id.textview_account_subtitle));
        assertStarts(ActivityGeneralSignup.class, shadowOf(settings).getNextStartedActivity());
    }

    @Test
    public void deletingTheAccountLogsOutAndTheServerNoLongerKnowsIt() throws Exception {
        String email = activatedAccount("secret1");
        appLogsIn(email, "secret1");
        ActivityController<ActivityBackupAccountDeleteOrLogOut> controller = Robolectric.buildActivity(ActivityBackupAccountDeleteOrLogOut.class).setup();
        ActivityBackupAccountDeleteOrLogOut account = controller.get();
        // cancelled, the account keeps its backup schedule
        ApplicationPeriodTrackerLite.setBackupSchedule("Weekly");
        tap(account, R.string.activity_backup_account_delete_account);
        AlertDialog cancelled = waitForDialog(null);
        press(cancelled, DialogInterface.BUTTON_NEUTRAL);
        assertEquals("Weekly", ApplicationPeriodTrackerLite.getBackupSchedule());

        tap(account, R.string.activity_backup_account_delete_account);
        AlertDialog confirm = waitForDialog(cancelled);
        assertEquals(account.getString(R.string.dialog_delete_account_text), message(confirm));
        press(confirm, DialogInterface.BUTTON_POSITIVE);
        waitFor(account::isFinishing);
        assertEquals(1222, shadowOf(account).getResultCode());
        assertEquals(UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_LOGGED_OUT, UserAccountEngine.getStatus());
        controller.pause().stop().destroy();

        UserAccountEngine.loginToAccount(email, "secret1");
        waitFor(() -> UserAccountEngine.getStatus() != UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_CONNECTING);
        assertEquals(UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_INVALID, UserAccountEngine.getStatus());
        assertTrue(UserAccountEngine.loginError.contains("Invalid Email"));
    }

    @Test
    public void signUpRefusesAnEmptyOrInvalidEmailAShortPasswordAndAMismatch() throws Exception {
        ActivityNewAccount newAccount = Robolectric.buildActivity(ActivityNewAccount.class).setup().get();
        String[][] forms = {
                {"", "secret1", "secret1", newAccount.getString(R.string.activity_log_in_email_cannot_be_empty)},
                {newEmail(), "abc", "abc", newAccount.getString(R.string.activity_new_account_email_password_must)},
                {newEmail(), "secret1", "secret2", newAccount.getString(R.string.activity_new_account_email_please_reenter)},
                // the app leaves the form of the address to the server, which refuses it (422)
                {"not-an-email", "secret1", "secret1", newAccount.getString(R.string.activity_new_account_email_account)}};
        AlertDialog last = null;
        for (String[] form : forms) {
            type(newAccount, R.id.edittext_email, form[0]);
            type(newAccount, R.id.edittext_password, form[1]);
            type(newAccount, R.id.edittext_confirm, form[2]);
            tap(newAccount, R.string.button_next);
            last = waitForDialog(last);
            assertEquals(form[3], message(last));
            press(last, DialogInterface.BUTTON_NEUTRAL);
        }
        assertNull(shadowOf(newAccount).getNextStartedActivity());
        assertEquals("", UserAccountEngine.getEmailForBackup());
    }

    @Test
    public void logInShowsTheAppsMessageForAWrongPasswordAndHelpForAnUnknownEmail() throws Exception {
        String email = activatedAccount("secret1");
        ActivityLogIn logIn = Robolectric.buildActivity(ActivityLogIn.class, new Intent().putExtra("loaded_from_settings", true)).setup().get();
        type(logIn, R.id.edittext_email, email);
        type(logIn, R.id.edittext_password, "wrong-password");
        tapRow(logIn.findViewById(R.id.textview_sign_in));
        AlertDialog wrongPassword = waitForDialog(null);
        assertEquals(logIn.getString(R.string.account_wrong_password_error), message(wrongPassword));
        press(wrongPassword, DialogInterface.BUTTON_NEUTRAL);

        type(logIn, R.id.edittext_email, newEmail());
        tapRow(logIn.findViewById(R.id.textview_sign_in));
        AlertDialog noAccount = waitForDialog(wrongPassword);
        assertEquals(logIn.getString(R.string.account_no_email_error), message(noAccount));
        press(noAccount, DialogInterface.BUTTON_POSITIVE);
        assertStarts(ActivityNoAccountHelp.class, shadowOf(logIn).getNextStartedActivity());
        assertFalse(logIn.isFinishing());

        // with an empty field the sign-in row can't be tapped
        type(logIn, R.id.edittext_password, "");
        assertFalse(logIn.findViewById(R.id.layout_sign_in).isEnabled());
    }

    @Test
    public void emailPreferencesListTheCampaignsAndATapUnsubscribesOrSubscribes() throws Exception {
        http("POST", "cms/email_campaign", "title=Cycle+tips");
        http("POST", "cms/email_campaign", "title=News");
        appLogsIn(activatedAccount("secret1"), "secret1");
        ActivityBackup backup = Robolectric.buildActivity(ActivityBackup.class).setup().get();
        tap(backup, R.string.activity_backup_email_preferences);
        Intent preferencesIntent = shadowOf(backup).getNextStartedActivity();
        assertStarts(ActivityEmailPreferences.class, preferencesIntent);

        ActivityEmailPreferences preferences = Robolectric.buildActivity(ActivityEmailPreferences.class, preferencesIntent).setup().get();
        ListView list = (ListView) preferences.findViewById(R.id.listview_email_preferences);
        waitFor(() -> list.getAdapter() != null && list.getChildCount() == 2);
        assertEquals("Cycle tips", ((TextView) list.getChildAt(0).findViewById(R.id.textview_generic_name_bold)).getText().toString());
        View check = list.getChildAt(0).findViewById(R.id.imageview_selected_item);
        assertEquals(View.VISIBLE, check.getVisibility());

        list.getChildAt(0).performClick();
        waitFor(() -> list.getChildAt(0).findViewById(R.id.imageview_selected_item).getVisibility() == View.INVISIBLE);
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.imageview_selected_item).getVisibility());
        list.getChildAt(0).performClick();
        waitFor(() -> list.getChildAt(0).findViewById(R.id.imageview_selected_item).getVisibility() == View.VISIBLE);
    }
}
