/*
 * Stand-in for Google Play Billing (QueryProductDetailsParams): the products (id and type) whose
 * details the stand-in BillingClient.queryProductDetailsAsync answers with.
 */
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

/**
 * Parameters of BillingClient.queryProductDetailsAsync: the list of products asked.
 */
public final class QueryProductDetailsParams {
    private final List<Product> productList;

    private QueryProductDetailsParams(List<Product> productList) {
        this.productList = productList;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    List<Product> getProductList() {
        return productList;
    }

    public static final class Builder {
        private List<Product> productList = new ArrayList<>();

        private Builder() {
        }

        public Builder setProductList(List<Product> productList) {
            this.productList = new ArrayList<>(productList);
            return this;
        }

        public QueryProductDetailsParams build() {
            // No check is made here; the library's build() throws for an empty product list or for
            // products of mixed types.
            return new QueryProductDetailsParams(productList);
        }
    }

    /**
     * One product asked: its Play product id and BillingClient.ProductType.
     */
    public static final class Product {
        private final String productId;
        private final String productType;

        private Product(String productId, String productType) {
            this.productId = productId;
            this.productType = productType;
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        String getProductId() {
            return productId;
        }

        String getProductType() {
            return productType;
        }

        public static final class Builder {
            private String productId;
            private String productType;

            private Builder() {
            }

            public Builder setProductId(String productId) {
                this.productId = productId;
                return this;
            }

            public Builder setProductType(String productType) {
                this.productType = productType;
                return this;
            }

            public Product build() {
                // Null id or type is accepted here; the library's build() throws when either is
                // not set.
                return new Product(productId, productType);
            }
        }
    }
}
