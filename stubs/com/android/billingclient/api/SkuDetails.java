/*
 * Stand-in for the Play Billing Library 1.x SkuDetails (com.android.billingclient:billing, not served by
 * Maven Central; billing is not rebuilt here): a product as the store describes it, read from the store's
 * JSON ("productId", "price", "price_amount_micros", "price_currency_code"). The stand-in store has only the
 * products a test registers (BillingClient.registerSkuDetailsForTest).
 */
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {

    private final JSONObject details;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        details = new JSONObject(jsonSkuDetails);
    }

    public String getSku() {
        return details.optString("productId");
    }

    public String getPrice() {
        return details.optString("price");
    }

    public long getPriceAmountMicros() {
        return details.optLong("price_amount_micros");
    }

    public String getPriceCurrencyCode() {
        return details.optString("price_currency_code");
    }
}
