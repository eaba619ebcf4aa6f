/*
 * Stand-in for Google Play Billing (BillingClientStateListener): told by the stand-in
 * BillingClient, on the main looper, that its connection is set up.
 */
package com.android.billingclient.api;

/**
 * Receives the state of the connection started by BillingClient.startConnection.
 */
public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
