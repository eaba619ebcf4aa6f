/*
 * Stand-in for Google Play Billing (ProductDetailsResponseListener): receives, on the main looper,
 * the product details the stand-in BillingClient makes up for the ids asked.
 */
package com.android.billingclient.api;

import java.util.List;

/**
 * Receives the answer of BillingClient.queryProductDetailsAsync.
 */
public interface ProductDetailsResponseListener {
    void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList);
}
