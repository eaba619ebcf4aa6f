/*
 * Stand-in for Google Play Billing (ConsumeResponseListener): receives, on the main looper, whether
 * the stand-in BillingClient consumed an owned purchase.
 */
package com.android.billingclient.api;

/**
 * Receives the answer of BillingClient.consumeAsync with the token that was consumed.
 */
public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
