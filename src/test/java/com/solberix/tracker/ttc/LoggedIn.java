package com.solberix.tracker.ttc;

import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.solberix.tracker.engines.PatronSubscriptionEngine;
import com.solberix.tracker.engines.UserAccountEngine;
import com.solberix.tracker.utils.AccountBackupManager;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import replacement.ReplacementServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A user of the replacement server for the TTC tests: a new account, activated by its link and logged into as the
 * login screen does it. A patron's store holds a subscription purchase (the billing stand-in's test call), which the
 * app hands to the server (api/v2/patron/subscribe.json) as its restore does.
 */
public final class LoggedIn {

    private LoggedIn() {
    }

    public static void user(ReplacementServer server) throws Exception {
        String email = "ttc-" + UUID.randomUUID() + "@example.com";
        final boolean[] signedUp = {false};
        UserAccountEngine.signup(email, "secret1", "secret1", null, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(android.os.Message msg) {
                signedUp[0] = true;
            }
        });
        waitFor(() -> signedUp[0]);
        HttpURLConnection link = (HttpURLConnection) new URL(server.getBaseUrl() + "users/activate?email=" + email).openConnection();
        assertEquals(200, link.getResponseCode());
        try (InputStream in = link.getInputStream()) {
            in.readAllBytes();
        }
        UserAccountEngine.loginToAccount(email, "secret1");
        waitFor(() -> UserAccountEngine.getStatus() != UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_CONNECTING);
        assertEquals(UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_ACTIVE, UserAccountEngine.getStatus());
        AccountBackupManager.getInstance().stop();
    }

    /** The logged-in user restores a subscription the store holds. */
    public static void becomePatron() throws Exception {
        BillingClient.setPurchaseForTest(new Purchase("{\"orderId\":\"GPA.1\",\"productId\":\"patron_monthly\","
                + "\"purchaseToken\":\"token-" + UUID.randomUUID() + "\"}", ""));
        try {
            PatronSubscriptionEngine.instance().queryPurchaseHistory();
            waitFor(PatronSubscriptionEngine::isPatronSubscriber);
        } finally {
            BillingClient.setPurchaseForTest(null);
        }
    }

    /** Runs the main looper while requests run on their background threads. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
