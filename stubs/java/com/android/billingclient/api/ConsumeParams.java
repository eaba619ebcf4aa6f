/*
 * Stand-in for Google Play Billing (ConsumeParams): names the purchase token that the stand-in
 * BillingClient.consumeAsync consumes.
 */
package com.android.billingclient.api;

/**
 * Parameters of BillingClient.consumeAsync: the token of the purchase to consume.
 */
public final class ConsumeParams {
    private final String purchaseToken;

    private ConsumeParams(String purchaseToken) {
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

        public ConsumeParams build() {
            // A missing token is accepted here, while the library's build() throws when no
            // purchase token is set.
            return new ConsumeParams(purchaseToken);
        }
    }
}
