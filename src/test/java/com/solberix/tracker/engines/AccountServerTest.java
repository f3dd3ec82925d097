package com.solberix.tracker.engines;


import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.container.Periods;
import com.solberix.tracker.utils.AccountBackupManager;
import com.solberix.tracker.utils.WebServiceManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import replacement.AccountBackend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The backup account against the replacement server, through the app's own engines: a new account
 * is made, activated by its link, logged into, backed up by AccountBackupManager (S3 upload, then
 * backups.json), and the backup is listed and downloaded again as the restore screen does it.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountServerTest extends OnReplacementServer {

    @Test
    public void newAccountIsActivatedLoggedIntoBackedUpListedAndDownloaded() throws Exception {
        // AccountBackupManager writes the backup file to /data/data/<package>/, as on a device
        deviceDataFolder();
        // The backup must hold a period, so that the downloaded XML can be checked for its start
        // day 20250301.
        ApplicationPeriodTrackerLite.getDatabaseUtilities().insertPeriod(new Periods(0, 1, 0, 20250301));

        String email = newEmail();
        List<Map<String, Object>> replies = new ArrayList<Map<String, Object>>();
        UserAccountEngine.signup(email, "secret1", "secret1", null, collector(replies));
        waitFor(() -> replies.size() == 1);
        assertEquals(200, new JSONObject(body(replies.get(0))).getJSONObject("response").getInt("status"));

        UserAccountEngine.loginToAccount(email, "secret1");
        waitForLoginOutcome();
        // Before activation the login ends as INACTIVE, with the full activation period left.
        assertEquals(UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_INACTIVE, UserAccountEngine.getStatus());
        assertEquals(AccountBackend.ACTIVATION_DAYS, UserAccountEngine.activationExpirationDaysLeft);

        // The activation link is opened outside the app, as the person would from the mail.
        http("GET", "users/activate?email=" + email, null);
        UserAccountEngine.loginToAccount(email, "secret1");
        waitForLoginOutcome();
        assertEquals(UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_ACTIVE, UserAccountEngine.getStatus());
        assertEquals(email, UserAccountEngine.userInfo.getEmail());

        // The login started AccountBackupManager, which uploads and then posts the backup
        waitFor(() -> !ApplicationPeriodTrackerLite.getLastBackup().equals("never"));
        // Stopped so that no further scheduled backup runs; the listing below expects exactly one
        // item.
        AccountBackupManager.getInstance().stop();

        replies.clear();
        WebServiceManager.listBackups(collector(replies));
        waitFor(() -> replies.size() == 1);
        JSONArray items = new JSONObject(body(replies.get(0))).getJSONObject("response").getJSONArray("items");
        assertEquals(1, items.length());
        String backupId = items.getJSONObject(0).getJSONObject("backup").getString("id");

        replies.clear();
        // The backup is fetched in two steps: first its download URL from the server, then the
        // file from that URL.
        WebServiceManager.getBackupUrl(backupId, collector(replies), "getBackupUrl");
        waitFor(() -> replies.size() == 1);
        String url = new JSONObject(body(replies.get(0))).getJSONObject("response").getString("url");

        replies.clear();
        WebServiceManager.getBackup(url, collector(replies), "getBackup");
        waitFor(() -> replies.size() == 1);
        // The reply map holds the HTTP status as a string.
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
        http("GET", "users/activate?email=" + email, null);

        // The account is activated, so only the password is wrong here; the error names the
        // password, not the email.
        UserAccountEngine.loginToAccount(email, "wrong-password");
        waitForLoginOutcome();
        assertEquals(UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_INVALID, UserAccountEngine.getStatus());
        assertTrue(UserAccountEngine.loginError, UserAccountEngine.loginError.contains("Invalid Password"));

        UserAccountEngine.loginToAccount(newEmail(), "secret1");
        waitForLoginOutcome();
        assertEquals(UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_INVALID, UserAccountEngine.getStatus());
        assertTrue(UserAccountEngine.loginError, UserAccountEngine.loginError.contains("Invalid Email"));
    }

    /**
     * CONNECTING lasts while the login request runs; any other status is its outcome, success or
     * not.
     */
    private static void waitForLoginOutcome() throws InterruptedException {
        waitFor(() -> UserAccountEngine.getStatus() != UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_CONNECTING);
    }
}
