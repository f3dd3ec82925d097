/*
 * Stand-in for the Play Billing Library 1.x Purchase (com.android.billingclient:billing, not served by Maven
 * Central; billing is not rebuilt here): a purchase as the store reports it, read from the store's JSON
 * ("orderId", "productId", "purchaseToken"). The stand-in store has none unless a test sets one
 * (BillingClient.setPurchaseForTest).
 */
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

public class Purchase {

    private final JSONObject purchase;

    /**
     * The signature is dropped; the library keeps it for getSignature.
     */
    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        purchase = new JSONObject(jsonPurchaseInfo);
    }

    public String getOrderId() {
        return purchase.optString("orderId");
    }

    public String getSku() {
        return purchase.optString("productId");
    }

    public String getPurchaseToken() {
        return purchase.optString("purchaseToken");
    }

    public static class PurchasesResult {
        private final int responseCode;
        private final List<Purchase> purchasesList;

        PurchasesResult(int responseCode, List<Purchase> purchasesList) {
            this.responseCode = responseCode;
            this.purchasesList = purchasesList;
        }

        public int getResponseCode() {
            return responseCode;
        }

        public List<Purchase> getPurchasesList() {
            return purchasesList;
        }
    }
}
