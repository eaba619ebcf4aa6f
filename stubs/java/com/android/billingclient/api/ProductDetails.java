/*
 * Stand-in for Google Play Billing (ProductDetails): the details the stand-in BillingClient makes
 * up for any product id asked, so a purchase flow can start; a subscription carries one offer.
 */
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

/**
 * Details of one product as BillingClient.queryProductDetailsAsync returns them.
 */
public final class ProductDetails {
    private final String productId;
    private final String productType;

    ProductDetails(String productId, String productType) {
        this.productId = productId;
        this.productType = productType;
    }

    /**
     * These getters are package-private in this stub; in the library, getProductId and
     * getProductType are public.
     */
    String getProductId() {
        return productId;
    }

    String getProductType() {
        return productType;
    }

    /**
     * The offers of a subscription (a single one here); null for a one-time product.
     */
    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        if (!BillingClient.ProductType.SUBS.equals(productType)) {
            return null;
        }
        // The one offer and its token are made up from the product id here, not read from what
        // Play returned.
        return Collections.singletonList(new SubscriptionOfferDetails("offer:" + productId));
    }

    @Override
    public String toString() {
        return "ProductDetails{productId='" + productId + "', productType='" + productType + "'}";
    }

    /**
     * One subscription offer, named by the token a purchase flow is launched with.
     */
    public static final class SubscriptionOfferDetails {
        private final String offerToken;

        SubscriptionOfferDetails(String offerToken) {
            this.offerToken = offerToken;
        }

        public String getOfferToken() {
            return offerToken;
        }
    }
}
