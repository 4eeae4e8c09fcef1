// Stand-in for Google Play Billing Library 2.x's BillingFlowParams.
package com.android.billingclient.api;

public class BillingFlowParams {
    private SkuDetails skuDetails;
    private String accountId;

    public static Builder newBuilder() {
        return new Builder();
    }

    public SkuDetails getSkuDetails() {
        return skuDetails;
    }

    public String getAccountId() {
        return accountId;
    }

    public static class Builder {
        private final BillingFlowParams params = new BillingFlowParams();

        public Builder setSkuDetails(SkuDetails skuDetails) {
            params.skuDetails = skuDetails;
            return this;
        }

        public Builder setAccountId(String accountId) {
            params.accountId = accountId;
            return this;
        }

        /**
         * These two setters are ignored here; the library keeps their values for a subscription
         * change.
         */
        public Builder setOldSku(String oldSku) {
            return this;
        }

        public Builder setReplaceSkusProrationMode(int mode) {
            return this;
        }

        public BillingFlowParams build() {
            return params;
        }
    }
}
