package com.solberix.tracker.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.engines.UserAccountEngine;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import replacement.ReplacementServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the account, backup and import screen tests share: the replacement server, a new install
 * for each test, taps on labelled views, and waits for the replies the requests bring back.
 */
abstract class ServerScreens {

    static ReplacementServer server;

    @BeforeClass
    public static void startServer() throws IOException {
        server = ReplacementServer.start(0);
        System.setProperty("tracker.host", server.getBaseUrl());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void aNewInstall() throws Exception {
        // The database helper and the account state are static and outlive a test.
        Field cached = ApplicationPeriodTrackerLite.class.getDeclaredField("databaseUtilities");
        cached.setAccessible(true);
        cached.set(null, null);
        // so are the receivers that screens of earlier tests left registered
        Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        broadcasts.set(null, null);
        UserAccountEngine.stop();
        // the app starts: its first screen starts the engines
        ApplicationPeriodTrackerLite.applicationGoingToBackground(true);
        UserAccountEngine.userInfo = null;
    }

    static String newEmail() {
        return "user-" + UUID.randomUUID() + "@example.com";
    }

    /** An account made and activated outside the app, as on another device. */
    static String activatedAccount(String password) throws IOException {
        String email = newEmail();
        post("users.json", "user[email]=" + URLEncoder.encode(email, "UTF-8") + "&user[password]=" + password
                + "&user[password_confirmation]=" + password);
        openMailedLink("users/activate?email=", email);
        return email;
    }

    /** A form posted to the server from outside the app (another device, the operator). */
    static void post(String path, String form) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.getBaseUrl() + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.getBytes("UTF-8"));
        }
        assertTrue(path, connection.getResponseCode() < 300);
        connection.getInputStream().close();
    }

    /** The app is running (its first screen started the engines) and logs into the account. */
    static void logIn(String email, String password) {
        if (ApplicationPeriodTrackerLite.isFromBackground()) {
            ApplicationPeriodTrackerLite.performResumeOperation();
        }
        UserAccountEngine.loginToAccount(email, password);
        waitFor(() -> UserAccountEngine.getStatus() != UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_CONNECTING);
    }

    /** What a person does with a link the server mails (activation, password reset...). */
    static void openMailedLink(String pathAndQuery, String email) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.getBaseUrl() + pathAndQuery
                + URLEncoder.encode(email, "UTF-8")).openConnection();
        assertEquals(200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            in.readAllBytes();
        }
    }

    /** Runs the main looper while requests and imports run on their own threads. */
    static void waitFor(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The next screen the activity starts, once its request has come back. */
    static Intent waitForStarted(Activity activity) {
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    static void assertStarts(Class<?> screen, Intent intent) {
        assertNotNull("nothing started", intent);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
    }

    /** A new alert (not a progress dialog) shown after the one given (null: any), once it shows. */
    static AlertDialog waitForDialog(AlertDialog before) {
        waitFor(() -> {
            AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
            return latest != null && latest != before && !(latest instanceof ProgressDialog) && latest.isShowing();
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Presses a button of the dialog (its listener runs on the main looper). */
    static void press(AlertDialog dialog, int which) {
        assertTrue(dialog.getButton(which).performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String message(AlertDialog dialog) {
        return String.valueOf(shadowOf(dialog).getMessage());
    }

    /** Taps the view showing the label, or the clickable row it sits in. */
    static void tap(Activity activity, String label) {
        View view = findByText(activity.getWindow().getDecorView(), label);
        assertNotNull("no view labelled " + label, view);
        tapRow(view);
    }

    /** Taps the view, or the clickable row it sits in (e.g. a row whose value is the view). */
    static void tapRow(View view) {
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        assertTrue(view.performClick());
    }

    static void tap(Activity activity, int labelId) {
        tap(activity, activity.getString(labelId));
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    private static View findByText(View view, String label) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && label.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findByText(group.getChildAt(i), label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
