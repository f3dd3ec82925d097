package com.solberix.tracker.engines;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.StaticState;
import com.solberix.tracker.partner.CompanionInfo;
import com.solberix.tracker.start.StartApp;
import com.solberix.tracker.utils.AccountBackupManager;
import com.solberix.tracker.utils.CommonUtils;

import org.junit.After;
import org.junit.Before;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests against the replacement server (the one of the run, see ReplacementServerListener)
 * share: a fresh database and engines for each test, accounts made through the app's engine, and
 * plain requests for what a person or another device does outside this app.
 */
public abstract class OnReplacementServer {

    /** The app's clients and engines are singletons that outlive a test: each test starts them afresh. */
    @Before
    @After
    public void freshInstall() throws Exception {
        // The database and AWS client of the app class are cleared, the realtime connection closed
        // and the partner state dropped, so no test sees what the previous one left.
        StaticState.clear(ApplicationPeriodTrackerLite.class, "databaseUtilities", "awsClientManager");
        UserAccountEngine.disConnectFromPusher();
        PartnerWebServiceEngine.getInstance().destroy();
        CompanionInfo.getInstance().clearInfo();
    }

    /** The folders of the device's data folder that a test made, to remove after it */
    private static final List<File> madeFolders = new ArrayList<File>();

    /** The app writes its backup files to /data/data/<package>/, as on a device: the folder is made for the test as the start makes it. */
    protected static void deviceDataFolder() {
        // Only the folders made here are recorded, so the removal after the test touches nothing
        // that was already there.
        madeFolders.addAll(StartApp.makeDeviceDataFolder(ApplicationPeriodTrackerLite.getInstance()));
    }

    @After
    public void removeTheFoldersMade() {
        // The list is static: it is emptied after removal so the next test does not remove the
        // same folders again.
        StartApp.removeFolders(madeFolders);
        madeFolders.clear();
    }

    protected static String newEmail() {
        // A random address each time, since every test of the run talks to the same server and an
        // address can sign up only once.
        return "user-" + UUID.randomUUID() + "@example.com";
    }

    /** Signs up through the app, opens the activation link, and logs in through the app. */
    protected static void signUpAndLogIn(String email, String password) throws Exception {
        List<Map<String, Object>> replies = new ArrayList<Map<String, Object>>();
        UserAccountEngine.signup(email, password, password, null, collector(replies));
        // The activation needs the account to exist, so it waits for the signup reply first.
        waitFor(() -> replies.size() == 1);
        http("GET", "users/activate?email=" + email, null);
        logIn(email, password);
    }

    /** Logs in through the app, without the scheduled backup that the login starts. */
    protected static void logIn(String email, String password) throws InterruptedException {
        UserAccountEngine.loginToAccount(email, password);
        waitFor(() -> UserAccountEngine.getStatus() != UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_CONNECTING);
        assertEquals(UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_ACTIVE, UserAccountEngine.getStatus());
        // The login starts the backup schedule; stopping it keeps backups from running into the
        // test's own requests.
        AccountBackupManager.getInstance().stop();
    }

    /**
     * A request outside the app, with its own cookies (not the app's): {status, body, the session
     * cookie it sets, Location}, with a form (or none) and headers as name, value, name, value...
     */
    protected static String[] http(String method, String path, String form, String... headers) throws Exception {
        // The form content type is always sent, even when there is no body.
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(CommonUtils.getHostServer() + path))
                .method(method, form != null ? HttpRequest.BodyPublishers.ofString(form) : HttpRequest.BodyPublishers.noBody())
                .header("Content-Type", "application/x-www-form-urlencoded");
        // Headers go in pairs; a trailing name without a value is ignored.
        for (int i = 0; i + 1 < headers.length; i += 2) {
            request.header(headers[i], headers[i + 1]);
        }
        // A new client for each request has no cookie handler, so nothing is kept between calls; a
        // session goes along only as an explicit Cookie header.
        HttpResponse<String> response = HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
        String setCookie = response.headers().firstValue("Set-Cookie").orElse(null);
        // Only the first Set-Cookie is kept, cut at the first ";": "_session=abc; path=/;
        // HttpOnly" gives "_session=abc", ready for a Cookie header. Index 2 is null when no
        // cookie is set.
        return new String[] {String.valueOf(response.statusCode()), response.body(),
                setCookie != null ? setCookie.split(";")[0] : null, response.headers().firstValue("Location").orElse(null)};
    }

    protected static Handler collector(final List<Map<String, Object>> replies) {
        // The handler is on the main looper, so replies are added only while waitFor idles that
        // looper.
        return new Handler(Looper.getMainLooper()) {
            @Override
            @SuppressWarnings("unchecked")
            public void handleMessage(Message msg) {
                replies.add((Map<String, Object>) msg.obj);
            }
        };
    }

    protected static String body(Map<String, Object> reply) {
        // A reply without a body gives the text "null", not null.
        return String.valueOf(reply.get("input_stream"));
    }

    /** Runs the main looper while the requests run on their background threads. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // A 30-second limit; past it the test fails with "timed out" rather than hanging.
        long deadline = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            // Idling delivers the messages the background threads posted; the sleep leaves those
            // threads time to run.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
