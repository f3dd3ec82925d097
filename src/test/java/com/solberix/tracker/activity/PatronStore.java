package com.solberix.tracker.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.google.ads.consent.ConsentInformation;
import com.solberix.tracker.engines.UserAccountEngine;
import com.solberix.tracker.utils.CommonUtils;

import org.json.JSONException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the patron and ads tests share: an account on the replacement server logged in as the app
 * does, the store's products and purchases (the billing stand-in's test calls), and a web page read
 * as the WebView would.
 */
final class PatronStore {

    private PatronStore() {
    }

    /** The products of remote config's patron_product_ids, as the store describes them. */
    static void offerTheProducts() throws JSONException {
        BillingClient.setSkuDetailsForTest(
                new SkuDetails("{\"productId\":\"patron_monthly\",\"price\":\"$3.99\",\"price_amount_micros\":3990000,\"price_currency_code\":\"USD\"}"),
                new SkuDetails("{\"productId\":\"patron_yearly\",\"price\":\"$29.99\",\"price_amount_micros\":29990000,\"price_currency_code\":\"USD\"}"));
    }

    /** The store holds a purchase of the product from now on. */
    static void holdAPurchaseOf(String productId) throws JSONException {
        BillingClient.setPurchaseForTest(new Purchase("{\"orderId\":\"GPA." + UUID.randomUUID() + "\",\"productId\":\""
                + productId + "\",\"purchaseToken\":\"token-" + UUID.randomUUID() + "\"}", ""));
    }

    /** The stand-ins' test settings outlive a test: back to an unpaid store outside the EEA. */
    static void resetTheStandIns() {
        BillingClient.setSkuDetailsForTest();
        BillingClient.setPurchaseForTest(null);
        ConsentInformation.setRequestLocationInEeaForTest(false);
    }

    /**
     * Signs up a new account, opens its activation link and logs in, after the app has started (its
     * first screen built), as a person does.
     */
    static String logInANewAccount() throws Exception {
        String email = "patron-" + UUID.randomUUID() + "@example.com";
        final Message[] reply = new Message[1];
        UserAccountEngine.signup(email, "secret1", "secret1", null, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                reply[0] = Message.obtain(msg);
            }
        });
        waitFor(() -> reply[0] != null);
        assertEquals(200, open(CommonUtils.getHostServer() + "users/activate?email=" + URLEncoder.encode(email, "UTF-8")).getResponseCode());
        logIn(email);
        return email;
    }

    static void logIn(String email) throws InterruptedException {
        UserAccountEngine.loginToAccount(email, "secret1");
        waitFor(() -> UserAccountEngine.getStatus() != UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_CONNECTING);
        assertEquals(UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_ACTIVE, UserAccountEngine.getStatus());
    }

    /** A page of the web host as the WebView gets it. */
    static String webPage(String url) throws IOException {
        HttpURLConnection connection = open(url);
        assertEquals(url, 200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static HttpURLConnection open(String url) throws IOException {
        return (HttpURLConnection) new URL(url).openConnection();
    }

    static Intent next(Activity activity, Class<? extends Activity> screen) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull("nothing started, expected " + screen.getSimpleName(), intent);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Runs the main looper while the requests run on their background threads. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
