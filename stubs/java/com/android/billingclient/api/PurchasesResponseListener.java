/*
 * Stand-in for Google Play Billing (PurchasesResponseListener): receives, on the main looper, the
 * purchases the stand-in BillingClient holds as owned (none unless a test delivered one).
 */
package com.android.billingclient.api;

import java.util.List;

/**
 * Receives the answer of BillingClient.queryPurchasesAsync.
 */
public interface PurchasesResponseListener {
    void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases);
}
