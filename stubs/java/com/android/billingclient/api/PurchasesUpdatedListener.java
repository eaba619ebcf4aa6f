/*
 * Stand-in for Google Play Billing (PurchasesUpdatedListener): receives, on the main looper, how a
 * purchase flow of the stand-in BillingClient ended (USER_CANCELED with no list, or OK with the
 * purchase a test asked for).
 */
package com.android.billingclient.api;

import java.util.List;

/**
 * Receives the result of BillingClient.launchBillingFlow; purchases is null when nothing was bought.
 */
public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
