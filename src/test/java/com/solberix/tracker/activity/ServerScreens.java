package com.solberix.tracker.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.StaticState;
import com.solberix.tracker.engines.OnReplacementServer;
import com.solberix.tracker.engines.UserAccountEngine;

import org.junit.Before;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.URLEncoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the account, backup and import screen tests add to the server tests' base: a new start of
 * the app for each test, accounts made outside the app, and the dialogs and screens that the
 * replies bring.
 */
abstract class ServerScreens extends OnReplacementServer {

    @Before
    public void theAppStarts() throws Exception {
        // The account state and the receivers screens of earlier tests left registered are static.
        StaticState.clear(LocalBroadcastManager.class, "mInstance");
        // Stopped and cleared so no account from an earlier test is still logged in.
        UserAccountEngine.stop();
        UserAccountEngine.userInfo = null;
        // its first screen will start the engines
        ApplicationPeriodTrackerLite.applicationGoingToBackground(true);
    }

    /** An account made and activated outside the app, as on another device. */
    static String activatedAccount(String password) throws Exception {
        String email = newEmail();
        String form = "user[email]=" + URLEncoder.encode(email, "UTF-8") + "&user[password]=" + password
                + "&user[password_confirmation]=" + password;
        // The account is created, then activated with a GET; each must return 200.
        assertEquals("200", http("POST", "users.json", form)[0]);
        assertEquals("200", http("GET", "users/activate?email=" + URLEncoder.encode(email, "UTF-8"), null)[0]);
        return email;
    }

    /** The app is running (its first screen started the engines) and logs into the account. */
    static void appLogsIn(String email, String password) throws InterruptedException {
        // Only the first log-in after theAppStarts runs the resume that starts the engines; later
        // calls in the same test log in directly.
        if (ApplicationPeriodTrackerLite.isFromBackground()) {
            ApplicationPeriodTrackerLite.performResumeOperation();
        }
        logIn(email, password);
    }

    /** The next screen the activity starts, once its request has come back. */
    static Intent waitForStarted(Activity activity) throws InterruptedException {
        // Peek while waiting so the intent stays queued until it is taken and returned.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    static void assertStarts(Class<?> screen, Intent intent) {
        assertNotNull("nothing started", intent);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
    }

    /** A new alert (not a progress dialog) shown after the one given (null: any), once it shows. */
    static AlertDialog waitForDialog(AlertDialog before) throws InterruptedException {
        waitFor(() -> {
            AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
            // ProgressDialog is an AlertDialog too, so it is excluded; the previous alert is
            // skipped and only a dialog actually showing counts.
            return latest != null && latest != before && !(latest instanceof ProgressDialog) && latest.isShowing();
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Presses a button of the dialog (its listener runs on the main looper). */
    static void press(AlertDialog dialog, int which) {
        // performClick returns false when the button has no listener, so a dead button fails here.
        assertTrue(dialog.getButton(which).performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String message(AlertDialog dialog) {
        // String.valueOf gives "null" instead of throwing when the dialog has no message.
        return String.valueOf(shadowOf(dialog).getMessage());
    }

    /** Taps the row a view sits in (e.g. the row whose value the view shows). */
    static void tapRow(View view) {
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        // False means the row had no click listener.
        assertTrue(view.performClick());
    }

    static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }
}
