/*
 * Stand-in for Google Play Billing (BillingResult): the answer code and debug message that the
 * stand-in BillingClient hands to its listeners.
 */
package com.android.billingclient.api;

/**
 * Outcome of a billing call: one of the BillingClient.BillingResponseCode values and a debug message.
 */
public final class BillingResult {
    private final int responseCode;
    private final String debugMessage;

    BillingResult(int responseCode, String debugMessage) {
        this.responseCode = responseCode;
        this.debugMessage = debugMessage;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getDebugMessage() {
        return debugMessage;
    }

    @Override
    public String toString() {
        return "Response Code: " + responseCode + ", Debug Message: " + debugMessage;
    }
}
