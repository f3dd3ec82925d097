package com.solberix.tracker.engines;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.container.Periods;
import com.solberix.tracker.utils.AccountBackupManager;
import com.solberix.tracker.utils.CommonUtils;
import com.solberix.tracker.utils.WebServiceManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import replacement.AccountBackend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The backup account against the replacement server, through the app's own engines: a new account
 * is made, activated by its link, logged into, backed up by AccountBackupManager (S3 upload, then
 * backups.json), and the backup is listed and downloaded again as the restore screen does it.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountServerTest {

    @Before
    public void openTheInstallsDatabase() throws Exception {
        Field cached = ApplicationPeriodTrackerLite.class.getDeclaredField("databaseUtilities");
        cached.setAccessible(true);
        cached.set(null, null);
    }

    /** The folders of the app's backup file path that this test made, to remove after it */
    private final List<File> madeFolders = new ArrayList<File>();

    @After
    public void removeTheFoldersMade() {
        for (File folder : madeFolders) {
            File[] files = folder.listFiles();
            for (int i = 0; files != null && i < files.length; i++) {
                files[i].delete();
            }
            folder.delete();
        }
    }

    @Test
    public void newAccountIsActivatedLoggedIntoBackedUpListedAndDownloaded() throws Exception {
        // AccountBackupManager writes the backup file to /data/data/<package>/, as on a device
        File dataDir = new File("/data/data/" + ApplicationPeriodTrackerLite.getInstance().getPackageName());
        for (File folder = dataDir; !folder.exists(); folder = folder.getParentFile()) {
            madeFolders.add(folder);
        }
        assertTrue("the backup needs " + dataDir, dataDir.isDirectory() || dataDir.mkdirs());
        ApplicationPeriodTrackerLite.getDatabaseUtilities().insertPeriod(new Periods(0, 1, 0, 20250301));

        String email = newEmail();
        List<Map<String, Object>> replies = new ArrayList<Map<String, Object>>();
        UserAccountEngine.signup(email, "secret1", "secret1", null, collector(replies));
        waitFor(() -> replies.size() == 1);
        assertEquals(200, new JSONObject(body(replies.get(0))).getJSONObject("response").getInt("status"));

        UserAccountEngine.loginToAccount(email, "secret1");
        waitForLoginOutcome();
        assertEquals(UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_INACTIVE, UserAccountEngine.getStatus());
        assertEquals(AccountBackend.ACTIVATION_DAYS, UserAccountEngine.activationExpirationDaysLeft);

        openActivationLink(email);
        UserAccountEngine.loginToAccount(email, "secret1");
        waitForLoginOutcome();
        assertEquals(UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_ACTIVE, UserAccountEngine.getStatus());
        assertEquals(email, UserAccountEngine.userInfo.getEmail());

        // The login started AccountBackupManager, which uploads and then posts the backup
        waitFor(() -> !ApplicationPeriodTrackerLite.getLastBackup().equals("never"));
        AccountBackupManager.getInstance().stop();

        replies.clear();
        WebServiceManager.listBackups(collector(replies));
        waitFor(() -> replies.size() == 1);
        JSONArray items = new JSONObject(body(replies.get(0))).getJSONObject("response").getJSONArray("items");
        assertEquals(1, items.length());
        String backupId = items.getJSONObject(0).getJSONObject("backup").getString("id");

        replies.clear();
        WebServiceManager.getBackupUrl(backupId, collector(replies), "getBackupUrl");
        waitFor(() -> replies.size() == 1);
        String url = new JSONObject(body(replies.get(0))).getJSONObject("response").getString("url");

        replies.clear();
        WebServiceManager.getBackup(url, collector(replies), "getBackup");
        waitFor(() -> replies.size() == 1);
        assertEquals("200", replies.get(0).get("http_status"));
        String xml = body(replies.get(0));
        assertTrue(xml, xml.contains("<periods>") && xml.contains("20250301"));
    }

    @Test
    public void loginIsRefusedForAWrongPasswordAndAnUnknownEmail() throws Exception {
        String email = newEmail();
        List<Map<String, Object>> replies = new ArrayList<Map<String, Object>>();
        UserAccountEngine.signup(email, "secret1", "secret1", null, collector(replies));
        waitFor(() -> replies.size() == 1);
        openActivationLink(email);

        UserAccountEngine.loginToAccount(email, "wrong-password");
        waitForLoginOutcome();
        assertEquals(UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_INVALID, UserAccountEngine.getStatus());
        assertTrue(UserAccountEngine.loginError, UserAccountEngine.loginError.contains("Invalid Password"));

        UserAccountEngine.loginToAccount(newEmail(), "secret1");
        waitForLoginOutcome();
        assertEquals(UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_INVALID, UserAccountEngine.getStatus());
        assertTrue(UserAccountEngine.loginError, UserAccountEngine.loginError.contains("Invalid Email"));
    }

    private static String newEmail() {
        return "user-" + UUID.randomUUID() + "@example.com";
    }

    /** What a person does with the link of the activation mail. */
    private static void openActivationLink(String email) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(CommonUtils.getHostServer() + "users/activate?email="
                + URLEncoder.encode(email, "UTF-8")).openConnection();
        assertEquals(200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            in.readAllBytes();
        }
    }

    private static Handler collector(final List<Map<String, Object>> replies) {
        return new Handler(Looper.getMainLooper()) {
            @Override
            @SuppressWarnings("unchecked")
            public void handleMessage(Message msg) {
                replies.add((Map<String, Object>) msg.obj);
            }
        };
    }

    private static String body(Map<String, Object> reply) {
        return String.valueOf(reply.get("input_stream"));
    }

    private static void waitForLoginOutcome() throws InterruptedException {
        waitFor(() -> UserAccountEngine.getStatus() != UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_CONNECTING);
    }

    /** Runs the main looper while the requests run on their background threads. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
