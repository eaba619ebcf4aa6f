/*
 * Stand-in for Google Play Billing (BillingClient): there is no Play store here, so this client
 * answers as a store where nothing gets paid. The connection succeeds; product details come back
 * for every product id asked, so a purchase flow can start; the flow then ends with USER_CANCELED;
 * queryPurchasesAsync finds nothing owned. Only a test's call to deliverNextPurchase makes the next
 * flow of that product end paid: the listener then gets OK with a PURCHASED, unacknowledged
 * purchase, which stays owned until consumeAsync consumes it (acknowledgePurchase marks it
 * acknowledged). Every answer reaches its listener on the main looper, as the real client's do.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Client of the Play billing service: connection, product details, purchase flow, owned
 * purchases, consumption and acknowledgement.
 */
public class BillingClient {

    /**
     * Codes of BillingResult.getResponseCode().
     */
    public @interface BillingResponseCode {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_NOT_OWNED = 8;
    }

    /**
     * Kinds of product: one-time ("inapp") or subscription ("subs").
     */
    public @interface ProductType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    /**
     * Purchase tokens armed by deliverNextPurchase, by product id; a flow of that product takes its token.
     */
    private static final Map<String, String> nextPurchaseTokens = new HashMap<>();

    /**
     * Purchases delivered and not consumed yet, by purchase token, shared by every client as the
     * Play account is.
     */
    private static final Map<String, Purchase> ownedPurchases = new LinkedHashMap<>();

    private static int orderCount = 0;

    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean ready = false;

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /**
     * For tests only, nothing in the app calls it: the next purchase flow launched for productId
     * ends paid, delivering a purchase with purchaseToken instead of USER_CANCELED.
     */
    public static void deliverNextPurchase(String productId, String purchaseToken) {
        synchronized (BillingClient.class) {
            nextPurchaseTokens.put(productId, purchaseToken);
        }
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Connects at once: the listener hears OK on the main looper and the client is ready from then on.
     */
    public void startConnection(final BillingClientStateListener listener) {
        mainHandler.post(() -> {
            ready = true;
            listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
        });
    }

    /**
     * Answers with details for every product asked, whatever its id.
     */
    public void queryProductDetailsAsync(QueryProductDetailsParams params, final ProductDetailsResponseListener listener) {
        if (!ready) {
            mainHandler.post(() -> listener.onProductDetailsResponse(disconnected(), new ArrayList<>()));
            return;
        }
        final List<ProductDetails> productDetailsList = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.getProductList()) {
            productDetailsList.add(new ProductDetails(product.getProductId(), product.getProductType()));
        }
        mainHandler.post(() -> listener.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK, ""), productDetailsList));
    }

    /**
     * Opens the (absent) purchase sheet: returns OK, then the PurchasesUpdatedListener hears
     * USER_CANCELED, or OK with the purchase armed by deliverNextPurchase for this product.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) {
            return disconnected();
        }
        ProductDetails productDetails = params.getProductDetailsParamsList().get(0).getProductDetails();
        final Purchase purchase;
        synchronized (BillingClient.class) {
            String purchaseToken = nextPurchaseTokens.remove(productDetails.getProductId());
            if (purchaseToken != null) {
                orderCount++;
                purchase = newPurchase(activity.getPackageName(), productDetails, purchaseToken, orderCount);
                ownedPurchases.put(purchaseToken, purchase);
            } else {
                purchase = null;
            }
        }
        if (purchase != null) {
            mainHandler.post(() -> purchasesUpdatedListener.onPurchasesUpdated(
                    new BillingResult(BillingResponseCode.OK, ""), Collections.singletonList(purchase)));
        } else {
            mainHandler.post(() -> purchasesUpdatedListener.onPurchasesUpdated(
                    new BillingResult(BillingResponseCode.USER_CANCELED, "User canceled the purchase."), null));
        }
        return new BillingResult(BillingResponseCode.OK, "");
    }

    /**
     * Lists the owned purchases of the asked type; a subscription is the one that renews automatically.
     */
    public void queryPurchasesAsync(QueryPurchasesParams params, final PurchasesResponseListener listener) {
        if (!ready) {
            mainHandler.post(() -> listener.onQueryPurchasesResponse(disconnected(), new ArrayList<>()));
            return;
        }
        boolean subscriptions = ProductType.SUBS.equals(params.getProductType());
        final List<Purchase> purchases = new ArrayList<>();
        synchronized (BillingClient.class) {
            for (Purchase purchase : ownedPurchases.values()) {
                if (purchase.isAutoRenewing() == subscriptions) {
                    purchases.add(purchase);
                }
            }
        }
        mainHandler.post(() -> listener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK, ""), purchases));
    }

    /**
     * Consumes an owned purchase, which is then no longer owned; any other token is ITEM_NOT_OWNED.
     */
    public void consumeAsync(ConsumeParams params, final ConsumeResponseListener listener) {
        final String purchaseToken = params.getPurchaseToken();
        final BillingResult result;
        if (!ready) {
            result = disconnected();
        } else {
            synchronized (BillingClient.class) {
                result = ownedPurchases.remove(purchaseToken) != null
                        ? new BillingResult(BillingResponseCode.OK, "")
                        : new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "Item not owned.");
            }
        }
        mainHandler.post(() -> listener.onConsumeResponse(result, purchaseToken));
    }

    /**
     * Marks an owned purchase as acknowledged; any other token is ITEM_NOT_OWNED.
     */
    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener listener) {
        final BillingResult result;
        if (!ready) {
            result = disconnected();
        } else {
            synchronized (BillingClient.class) {
                Purchase owned = ownedPurchases.get(params.getPurchaseToken());
                if (owned == null) {
                    result = new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "Item not owned.");
                } else {
                    ownedPurchases.put(params.getPurchaseToken(), acknowledged(owned));
                    result = new BillingResult(BillingResponseCode.OK, "");
                }
            }
        }
        mainHandler.post(() -> listener.onAcknowledgePurchaseResponse(result));
    }

    private static BillingResult disconnected() {
        return new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "Service not connected.");
    }

    private static Purchase newPurchase(String packageName, ProductDetails productDetails, String purchaseToken, int orderNumber) {
        try {
            JSONObject json = new JSONObject();
            json.put("orderId", String.format(Locale.ROOT, "GPA.3300-0000-0000-%05d", orderNumber));
            json.put("packageName", packageName);
            json.put("productId", productDetails.getProductId());
            json.put("purchaseTime", System.currentTimeMillis());
            json.put("purchaseState", 0);
            json.put("purchaseToken", purchaseToken);
            json.put("quantity", 1);
            json.put("autoRenewing", ProductType.SUBS.equals(productDetails.getProductType()));
            json.put("acknowledged", false);
            return new Purchase(json.toString(), "");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Purchase acknowledged(Purchase purchase) {
        try {
            JSONObject json = new JSONObject(purchase.getOriginalJson());
            json.put("acknowledged", true);
            return new Purchase(json.toString(), purchase.getSignature());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Builds a client around the listener that hears how purchase flows end.
     */
    public static final class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Accepted for the real client's sake; no payment here is ever pending.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
