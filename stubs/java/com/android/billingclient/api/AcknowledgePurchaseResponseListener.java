/*
 * Stand-in for Google Play Billing (AcknowledgePurchaseResponseListener): receives, on the main
 * looper, whether the stand-in BillingClient acknowledged an owned purchase.
 */
package com.android.billingclient.api;

/**
 * Receives the answer of BillingClient.acknowledgePurchase.
 */
public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
