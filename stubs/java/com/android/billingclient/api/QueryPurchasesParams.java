/*
 * Stand-in for Google Play Billing (QueryPurchasesParams): the product type whose owned purchases
 * the stand-in BillingClient.queryPurchasesAsync lists.
 */
package com.android.billingclient.api;

/**
 * Parameters of BillingClient.queryPurchasesAsync: a BillingClient.ProductType value.
 */
public final class QueryPurchasesParams {
    private final String productType;

    private QueryPurchasesParams(String productType) {
        this.productType = productType;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    String getProductType() {
        return productType;
    }

    public static final class Builder {
        private String productType;

        private Builder() {
        }

        public Builder setProductType(String productType) {
            this.productType = productType;
            return this;
        }

        public QueryPurchasesParams build() {
            // A null type is accepted here, while the library's build() throws when no product
            // type is set.
            return new QueryPurchasesParams(productType);
        }
    }
}
