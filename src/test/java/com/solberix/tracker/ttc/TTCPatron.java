package com.solberix.tracker.ttc;

import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.solberix.tracker.engines.PatronSubscriptionEngine;

import java.util.UUID;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The logged-in user of a TTC test becomes a patron: the store holds a subscription purchase (the billing stand-in's
 * test call), and the app restores it as JoinPatronActivity does, handing it to api/v2/patron/subscribe.json.
 */
public final class TTCPatron {

    private TTCPatron() {
    }

    public static void restoreSubscription() throws Exception {
        // Each call gets a fresh random purchase token, so two restores in one run never share a
        // token.
        BillingClient.setPurchaseForTest(new Purchase("{\"orderId\":\"GPA.1\",\"productId\":\"patron_monthly\","
                + "\"purchaseToken\":\"token-" + UUID.randomUUID() + "\"}", ""));
        try {
            PatronSubscriptionEngine.instance().queryPurchaseHistory();
            // Waits up to 30 s for patron status. It runs the main looper on each pass so the
            // engine's posted callbacks are delivered, and fails with "timed out" once the
            // deadline passes.
            long deadline = System.currentTimeMillis() + 30000;
            while (!PatronSubscriptionEngine.isPatronSubscriber()) {
                assertTrue("timed out", System.currentTimeMillis() < deadline);
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            // Reset even when the wait fails, so the purchase set here does not outlive this call.
            BillingClient.setPurchaseForTest(null);
        }
    }
}
