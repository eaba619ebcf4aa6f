/*
 * Stand-in for Google Play Billing (AcknowledgePurchaseParams): names the purchase token that the
 * stand-in BillingClient.acknowledgePurchase marks as acknowledged.
 */
package com.android.billingclient.api;

/**
 * Parameters of BillingClient.acknowledgePurchase: the token of the purchase to acknowledge.
 */
public final class AcknowledgePurchaseParams {
    private final String purchaseToken;

    private AcknowledgePurchaseParams(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    String getPurchaseToken() {
        return purchaseToken;
    }

    public static final class Builder {
        private String purchaseToken;

        private Builder() {
        }

        public Builder setPurchaseToken(String purchaseToken) {
            this.purchaseToken = purchaseToken;
            return this;
        }

        public AcknowledgePurchaseParams build() {
            return new AcknowledgePurchaseParams(purchaseToken);
        }
    }
}
