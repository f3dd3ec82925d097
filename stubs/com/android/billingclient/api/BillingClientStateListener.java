/*
 * Stand-in for the Play Billing Library 1.x BillingClientStateListener (com.android.billingclient:billing,
 * not served by Maven Central; billing is not rebuilt here).
 */
package com.android.billingclient.api;

public interface BillingClientStateListener {

    void onBillingSetupFinished(int responseCode);

    void onBillingServiceDisconnected();
}
