/*
 * Stand-in for the Play Billing Library 1.x PurchaseHistoryResponseListener (com.android.billingclient:billing,
 * not served by Maven Central; billing is not rebuilt here).
 */
package com.android.billingclient.api;

import java.util.List;

public interface PurchaseHistoryResponseListener {

    void onPurchaseHistoryResponse(int responseCode, List<Purchase> purchasesList);
}
