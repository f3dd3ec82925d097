/*
 * Stand-in for the Play Billing Library 1.x BillingClient (com.android.billingclient:billing, not served by
 * Maven Central; billing is not rebuilt here). It connects at once and answers unpaid: the store knows no
 * product and holds no purchase, and a purchase flow ends with ITEM_UNAVAILABLE. Only a test's own call can
 * change that, through the two TEST ONLY methods below; the app never calls them. Answers come on the main
 * thread, as the library's do.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BillingClient {

    public static final class BillingResponse {
        public static final int OK = 0;
        public static final int ITEM_UNAVAILABLE = 4;

        private BillingResponse() {
        }
    }

    public static final class FeatureType {
        public static final String SUBSCRIPTIONS = "subscriptions";

        private FeatureType() {
        }
    }

    public static final class SkuType {
        public static final String SUBS = "subs";

        private SkuType() {
        }
    }

    private static List<SkuDetails> testSkuDetails = new ArrayList<SkuDetails>();
    private static Purchase testPurchase;

    /**
     * TEST ONLY: the products the store describes from now on (none until a test calls this; a call with no
     * argument removes them again).
     */
    public static synchronized void setSkuDetailsForTest(SkuDetails... skuDetails) {
        testSkuDetails = new ArrayList<SkuDetails>(Arrays.asList(skuDetails));
    }

    /**
     * TEST ONLY: the purchase the store holds from now on (none until a test calls this; null removes it). A
     * purchase flow for its product then returns it.
     */
    public static synchronized void setPurchaseForTest(Purchase purchase) {
        testPurchase = purchase;
    }

    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(final BillingClientStateListener listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onBillingSetupFinished(BillingResponse.OK);
            }
        });
    }

    /**
     * Ends nothing; the library unbinds from the billing service here.
     */
    public void endConnection() {
    }

    /**
     * Any feature gives OK here; the library asks the store.
     */
    public int isFeatureSupported(String feature) {
        return BillingResponse.OK;
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        final List<SkuDetails> found = new ArrayList<SkuDetails>();
        synchronized (BillingClient.class) {
            for (SkuDetails details : testSkuDetails) {
                if (params.getSkusList() != null && params.getSkusList().contains(details.getSku())) {
                    found.add(details);
                }
            }
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSkuDetailsResponse(BillingResponse.OK, found);
            }
        });
    }

    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        final Purchase purchase = heldPurchase();
        final String sku = params.getSkuDetails() != null ? params.getSkuDetails().getSku() : null;
        final boolean bought = purchase != null && purchase.getSku().equals(sku);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (bought) {
                    purchasesUpdatedListener.onPurchasesUpdated(BillingResponse.OK, heldPurchases(purchase));
                } else {
                    purchasesUpdatedListener.onPurchasesUpdated(BillingResponse.ITEM_UNAVAILABLE, null);
                }
            }
        });
        return bought ? BillingResponse.OK : BillingResponse.ITEM_UNAVAILABLE;
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(BillingResponse.OK, heldPurchases(heldPurchase()));
    }

    public void queryPurchaseHistoryAsync(String skuType, final PurchaseHistoryResponseListener listener) {
        final List<Purchase> history = heldPurchases(heldPurchase());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchaseHistoryResponse(BillingResponse.OK, history);
            }
        });
    }

    private static synchronized Purchase heldPurchase() {
        return testPurchase;
    }

    private static List<Purchase> heldPurchases(Purchase purchase) {
        List<Purchase> purchases = new ArrayList<Purchase>();
        if (purchase != null) {
            purchases.add(purchase);
        }
        return purchases;
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * No listener or context check here; the library's build throws when either is missing.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
