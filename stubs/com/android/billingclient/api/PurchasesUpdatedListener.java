/*
 * Stand-in for the Play Billing Library 1.x PurchasesUpdatedListener (com.android.billingclient:billing,
 * not served by Maven Central; billing is not rebuilt here).
 */
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {

    void onPurchasesUpdated(int responseCode, List<Purchase> purchases);
}
