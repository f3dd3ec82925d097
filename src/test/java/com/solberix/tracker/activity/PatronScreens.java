package com.solberix.tracker.activity;

import android.content.DialogInterface;
import android.support.v4.content.LocalBroadcastManager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.google.ads.consent.ConsentInformation;
import com.solberix.tracker.StaticState;
import com.solberix.tracker.engines.UserAccountEngine;
import com.solberix.tracker.utils.CommonUtils;

import org.json.JSONException;
import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.UUID;

import static org.junit.Assert.assertEquals;

/**
 * What the patron and ads tests add to the account screens' base: the store's products and
 * purchases (the billing stand-in's test calls), the web host's pages, and Log Out.
 */
abstract class PatronScreens extends ServerScreens {

    /** The stand-ins' test settings outlive a test: back to an unpaid store outside the EEA. */
    @After
    public void theStandInsAsTheyWere() {
        BillingClient.setSkuDetailsForTest();
        BillingClient.setPurchaseForTest(null);
        ConsentInformation.setRequestLocationInEeaForTest(false);
    }

    /** The screens a test built stop listening: the broadcast manager outlives the test. */
    @After
    public void noScreenLeftListening() throws Exception {
        StaticState.clear(LocalBroadcastManager.class, "mInstance");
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

    /** A page of the web host as a WebView gets it. */
    static String page(String url) throws Exception {
        String[] reply = http("GET", url.substring(CommonUtils.getHostServer().length()), null);
        assertEquals(url, "200", reply[0]);
        return reply[1];
    }

    /** Log Out on the account screen, confirmed. */
    static void logOut() throws InterruptedException {
        Robolectric.buildActivity(ActivityBackupAccountDeleteOrLogOut.class).setup().get().logOutClick(null);
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> UserAccountEngine.getStatus() == UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_LOGGED_OUT);
    }
}
