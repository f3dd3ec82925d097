/*
 * Stand-in for the Play Billing Library 1.x SkuDetailsParams and its Builder (com.android.billingclient:billing,
 * not served by Maven Central; billing is not rebuilt here): which products a query asks about (the stand-in
 * store sells subscriptions only, so the type is not kept).
 */
package com.android.billingclient.api;

import java.util.List;

public class SkuDetailsParams {

    private final List<String> skusList;

    private SkuDetailsParams(List<String> skusList) {
        this.skusList = skusList;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    List<String> getSkusList() {
        return skusList;
    }

    public static class Builder {
        private List<String> skusList;

        public Builder setSkusList(List<String> skusList) {
            this.skusList = skusList;
            return this;
        }

        public Builder setType(String type) {
            return this;
        }

        public SkuDetailsParams build() {
            return new SkuDetailsParams(skusList);
        }
    }
}
