/*
 * Runs in-app purchases through the Play Billing library together with a backend order server.
 * purchaseEditionId asks the server for an order and keeps the order id, the Android product id
 * and the callback in the tmp fields. pay then looks up the product, trying the one-time type
 * first and the subscription type next, and opens the Play purchase screen.
 * purchasesUpdatedListener saves each purchase in a persisted pending list, verifies its token
 * with the server, then acknowledges subscriptions or consumes one-time products, and finally
 * reports to the stored callback and calls clean. setup must run before pay or
 * checkPendingPayments, since both use billingClient; once connected, it checks again any owned
 * one-time purchases that still have a pending entry.
 */
package com.dravato.vnp2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.common.collect.ImmutableList;
import com.google.gson.Gson;

import java.util.function.Consumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import manage.ApiUtils;
import manage.CacheData;
import manage.Utility;
import manage.connection.ClientRest;
import manage.connection.NSURLConnection;
import manage.network.NetworkChangeReceiver;

import org.apache.commons.lang3.StringUtils;

public class Payment {
    /**
     * Created by setup and null until then, so pay, checkPendingPayments and the acknowledge or
     * consume calls all depend on setup having run first.
     */
    private BillingClient billingClient;

    /**
     * Server order id from the last order reply. It is sent with the purchase token to the verify
     * endpoint and stored in the pending entry, and clean resets it to null.
     */
    private String tmpOrderId = null;
    private String tmpAndroidProductId = null;
    /**
     * Callback of the purchase in progress, set in purchaseEditionId. Each listener path that
     * finishes calls it with the outcome and then runs clean, so any later listener event finds it
     * null.
     */
    private Consumer<Boolean> tmpCbResponse = null;
    /**
     * Blocks a second purchaseEditionId call while an order request is outstanding. It is set true
     * when the request is sent, and set false when the reply arrives or when clean runs.
     */
    private boolean isPaying = false;

    public Payment() {

    }

    /**
     * Receives billing flow results from the BillingClient built in setup. On success, each
     * purchase goes through verification and then acknowledgement or consumption; otherwise the
     * waiting callback gets false and the per-purchase state is reset.
     */
    private PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
            // An OK code that comes with a null purchase list also falls through to the final
            // error branch, not to the loop.
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {

                for (Purchase purchase : purchases) {
                    //first store receipt and orderId, in case it fails I can check it later
                    Payment.addPendingPayment(purchase.getOrderId(), tmpOrderId, purchase.getPurchaseToken());
                    Utility.Log("Handling request..");

                    // The server order id comes from tmpOrderId, not from the purchase, so this
                    // path relies on purchaseEditionId having set it before the flow opened.
                    handlePurchase(purchase);
                }
            } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                // Handle an error caused by a user cancelling the purchase flow.
                if (tmpCbResponse != null) {
                    // A cancel is reported as false, the same as other errors. clean also resets
                    // isPaying, so a new purchase can start right away.
                    tmpCbResponse.accept(false);
                }
                clean();
            } else {
                //Handle any other error codes.
                if (tmpCbResponse != null) {
                    tmpCbResponse.accept(false);
                }
                clean();
            }
        }
    };

    //I handle pending transaction at the same time
    void handlePurchase(Purchase purchase) {
        // Reached for every purchase returned to the listener, including those in PENDING state;
        // state is only checked later, for subscriptions.
        Utility.Log("Purchase handle " + purchase.getOrderId() + " - " + purchase.getPurchaseToken());

        // Server verification comes first, and the token is acknowledged or consumed only after
        // the reply's status is true. When the status is false, nothing further happens here, so
        // the pending entry stays stored for the startup check.
        this.verify(Utility.mainActivity, this.tmpOrderId, purchase.getPurchaseToken(), (Boolean result) -> {

            //if purchase is completed on server
            if (result) {
                //if good then remove pendingPayment
                Payment.removePendingPayment(purchase.getOrderId());

                // Auto-renewing purchases are acknowledged rather than consumed, because consuming
                // is meant for one-time products that must be buyable again.
                if (purchase.isAutoRenewing()) {
                    //need to do it different way
                    Utility.Log("Autorenew product");
                    // Only a PURCHASED subscription is acknowledged; a PENDING one is left as it
                    // is.
                    if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                        if (!purchase.isAcknowledged()) {
                            AcknowledgePurchaseParams acknowledgePurchaseParams =
                                    AcknowledgePurchaseParams.newBuilder()
                                            .setPurchaseToken(purchase.getPurchaseToken())
                                            .build();
                            // The callback gets true once the acknowledge response arrives,
                            // whatever its response code; the code is only logged.
                            billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                                @Override
                                public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                                    Utility.Log("onAcknowledgePurchaseResponse" + billingResult.getResponseCode() + " - " + billingResult.getDebugMessage());
                                    if (tmpCbResponse != null) {
                                        tmpCbResponse.accept(true);
                                    }
                                    clean();
                                }
                            });
                        }
                    }
                } else {
                    //need to consume product for single products
                    ConsumeParams consumeParams = ConsumeParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken())
                            .build();

                    // Consuming a one-time product releases it so it can be bought again. As with
                    // acknowledgement, the result code is only logged and the callback gets true.
                    ConsumeResponseListener listener = new ConsumeResponseListener() {
                        @Override
                        public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                            Utility.Log("Purchase token.." + billingResult.getResponseCode() + " - " + billingResult.getDebugMessage());

                            if (tmpCbResponse != null) {
                                tmpCbResponse.accept(true);
                            }
                            clean();
                        }
                    };

                    // Runs asynchronously, so the callback and clean run later in the listener,
                    // not at this point.
                    billingClient.consumeAsync(consumeParams, listener);
                }
            }
        });
    }

    /**
     * Resets all per-purchase state. Every listener path that finishes calls it, so the next
     * purchaseEditionId starts with no leftover order id or callback.
     */
    void clean() {
        this.tmpAndroidProductId = null;
        this.tmpOrderId = null;
        this.tmpCbResponse = null;
        this.isPaying = false;
    }

    /**
     * Recovery path for purchases found at startup. It uses the Play order id to find the stored
     * pending entry and its server order id, verifies again, then sends a consume request.
     */
    void consumePurchase(Purchase purchase) {
        Utility.Log("Purchase handle " + purchase.getOrderId() + " - " + purchase.getPurchaseToken());

        //look into local store for order id and then verify
        Map pendingPayment = Payment.getPendingPaymentById(purchase.getOrderId());

        // Purchases with no stored pending entry are skipped, so only purchases recorded by
        // addPendingPayment are checked again.
        if (pendingPayment != null) {

            // Uses the stored orderId, because tmpOrderId is not set during the startup check.
            this.verify(Utility.mainActivity, ApiUtils.getString(pendingPayment.get("orderId")), purchase.getPurchaseToken(), (Boolean result) -> {
                //need to consume product
                ConsumeParams consumeParams = ConsumeParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();

                ConsumeResponseListener listener = new ConsumeResponseListener() {
                    @Override
                    public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                        billingResult.getResponseCode();
                    }
                };

                billingClient.consumeAsync(consumeParams, listener);
            });
        }
    }

    /**
     * Builds the client and connects it. A second call while the client is ready returns early,
     * but a client that exists and is not ready is built again from scratch.
     */
    public void setup(Context context) {
        if (context == null) {
            Utility.Log("Context is null, cannot setup billing client");
            return;
        }
        
        if (billingClient != null && billingClient.isReady()) {
            Utility.Log("BillingClient already setup and ready");
            return;
        }
        
        // Makes sure the pending list exists in the cache before the purchase listener or
        // checkPendingPayments can read or append to it.
        Payment.initPendingPayments();
        try {
            billingClient = BillingClient.newBuilder(context)
                    .setListener(purchasesUpdatedListener)
                    .enablePendingPurchases()
                    .build();
            // Connecting is asynchronous, and the client can be used only after
            // onBillingSetupFinished reports OK. Calls to pay made before then reach an
            // unconnected client.
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                        Utility.Log("BillingClient setup finished successfully");
                        // The BillingClient is ready. You can query purchases here.
                        Payment.this.checkPendingPayments();
                    } else {
                        Utility.Log("BillingClient setup failed: " + billingResult.getDebugMessage());
                    }
                }
                @Override
                public void onBillingServiceDisconnected() {
                    // No reconnect is tried here. isReady then reports false, so the next setup
                    // call builds a new client.
                    Utility.Log("BillingClient disconnected");
                }
            });

        } catch (Exception e) {
            Utility.Log("Error setting up billing client: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Hands each owned one-time purchase to consumePurchase, which verifies again those still in
     * the pending list; subscriptions are not queried.
     */
    public void checkPendingPayments() {
        Utility.Log("Checking Pending Payments..");
        // The response code is not checked, and each purchase in the returned list is passed to
        // consumePurchase.
        billingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
                new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult billingResult, List list) {
                        Utility.Log("onQueryPurchasesResponse " + list.size());

                        for (Object o : list) {
                            Utility.Log("" + o);
                            consumePurchase((Purchase) o);

                        }
                    }
                }
        );
    }

    /**
     * Convenience overload that starts with the one-time product type; the other overload falls
     * back to the subscription type when the product is not found.
     */
    public void pay(Activity activity, String androidProductId, Consumer<Boolean> cbResponse) {
        this.pay(activity, androidProductId, BillingClient.ProductType.INAPP, cbResponse);
    }

    /**
     * Looks up one product of the given type and opens the Play purchase screen. The purchase
     * result arrives later in purchasesUpdatedListener, and cbResponse is called here only when
     * the flow fails before or at launch.
     */
    public void pay(Activity activity, String androidProductId, String classType, Consumer<Boolean> cbResponse) {
        List<String> skuList = new ArrayList<>();
        skuList.add(androidProductId);

        Utility.Log("Try to buy " + androidProductId);

        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(
                                ImmutableList.of(
                                        QueryProductDetailsParams.Product.newBuilder()
                                                .setProductId(androidProductId)
                                                .setProductType(classType)
                                                .build()))
                        .build();
        billingClient.queryProductDetailsAsync(queryProductDetailsParams,
                new ProductDetailsResponseListener() {
                    public void onProductDetailsResponse(BillingResult billingResult,
                                                         List<ProductDetails> productDetailsList) {
                        Utility.Log("Sku details response");
                        Utility.Log(String.valueOf(productDetailsList));
                        Utility.Log(String.valueOf(billingResult));

                        if (productDetailsList == null || productDetailsList.size() == 0) {
                            Utility.Log("Sku details empty");
                            // Example: a subscription id queried as INAPP returns an empty list,
                            // so the method calls itself once with SUBS. If that query is also
                            // empty, the SUBS branch reports failure, so there are at most two
                            // queries.
                            if (classType == BillingClient.ProductType.INAPP) {
                                //check now if it's a subscription
                                Payment.this.pay(activity, androidProductId, BillingClient.ProductType.SUBS, cbResponse);
                            } else {
                                Utility.Log("Fail error.. empty");
                                cbResponse.accept(false);
                                Theme.error(activity, Configuration.shared.i18n("purchase.error.webservice"));
                            }
                            return;
                        }

                        List<BillingFlowParams.ProductDetailsParams> productList = new ArrayList<>();
                        BillingFlowParams.ProductDetailsParams.Builder productDetailsParams = BillingFlowParams.ProductDetailsParams
                                .newBuilder();

                        productDetailsParams.setProductDetails(productDetailsList.get(0));
                        if (classType == BillingClient.ProductType.SUBS) {
                            // A subscription needs an offer token; the first offer of the first
                            // product found is used.
                            productDetailsParams.setOfferToken(productDetailsList.get(0).getSubscriptionOfferDetails().get(0).getOfferToken());
                        }

                        productList.add(productDetailsParams.build());

                        Utility.Log("Added product");

                        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                                .setProductDetailsParamsList(productList)
                                .build();

                        Utility.Log("Build billingFlowParams");

                        // Returns at once; an OK code only means the purchase screen was opened.
                        int responseCode = billingClient.launchBillingFlow(activity, billingFlowParams).getResponseCode();

                        Utility.Log("Billing flow " + responseCode);

                        // Only a launch failure is reported here; the outcome of a launched flow
                        // goes through the listener and tmpCbResponse.
                        if (responseCode != BillingClient.BillingResponseCode.OK) {
                            cbResponse.accept(false);
                            Theme.error(activity, Configuration.shared.i18n("purchase.error.webservice"));
                        }
                    }
                });
    }

    /**
     * Buys an edition or title. It first creates an order on the server and then starts Play
     * billing for the Android product id in the reply. cbResponse gets false on offline or server
     * failure; otherwise it is handed on through tmpCbResponse to the billing listener.
     */
    public void purchaseEditionId(
            final Activity activity,
            final Consumer<Boolean> cbResponse,
            String productId,
            String editionId,
            String titleId
    ) {
        // While an order request is outstanding, a second call only shows the "already" error and
        // never calls its cbResponse.
        if (this.isPaying == false) {
            // Offline calls send no request, show the offline view and report false on the UI
            // thread.
            if (NetworkChangeReceiver.isOnline) {
                this.isPaying = true;

                Theme.showLoader(activity, null);

                final Bundle bundle = new Bundle();
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("productId", productId);
                // Blank edition or title ids are left out of the request instead of being sent
                // empty.
                if (StringUtils.isNotBlank(editionId)) {
                    params.put("editionId", editionId);
                }
                if (StringUtils.isNotBlank(titleId)) {
                    params.put("titleId", titleId);
                }
                ClientRest.request(
                        Configuration.shared.url("order"),
                        params,
                        NSURLConnection.RequestType.POST,
                        new ClientRest.InterfaceFunctionHttp() {
                            public void ready(String fileData, Integer statusCode, String error) {
                                // Reset as soon as any reply arrives, so isPaying covers only the
                                // order request; the billing flow that follows is not held back by
                                // it.
                                Payment.this.isPaying = false;
                                // Parsing, the loader, error display and the billing launch all
                                // run on the activity's UI thread.
                                activity.runOnUiThread(() -> {
                                    Utility.Log(fileData);
                                    final Gson gson = new Gson();

                                    // The reply is read as a generic map; when androidProductId is
                                    // absent, the order counts as failed.
                                    Map data = gson.fromJson(fileData, Map.class);
                                    if (ApiUtils.getString(data.get("androidProductId")) != null) {
                                        //start billing with sku id
                                        //androidProductId
                                        Utility.Log("ANDROID PRODUCT ID -> " + ApiUtils.getString(data.get("androidProductId")) + "");
                                        // Stored before pay so that purchasesUpdatedListener and
                                        // handlePurchase can use them when the Play screen
                                        // returns.
                                        Payment.this.tmpOrderId = ApiUtils.getString(data.get("orderId"));
                                        Payment.this.tmpAndroidProductId = ApiUtils.getString(data.get("androidProductId"));
                                        Payment.this.tmpCbResponse = cbResponse;

                                        Theme.hideLoader();

                                        // Goes through the INAPP-first overload, so the same path
                                        // also works for a subscription product id.
                                        Payment.this.pay(activity, Payment.this.tmpAndroidProductId, cbResponse);
                                    } else {
                                        Theme.hideLoader();
                                        Theme.error(activity, Configuration.shared.i18n("purchase.error.webservice"));
                                        cbResponse.accept(false);
                                    }
                                });

                            }
                        });


            } else {
                activity.runOnUiThread(() -> {
                    Theme.offline(activity);
                    cbResponse.accept(false);
                });
            }
        } else {
            Theme.error(activity, Configuration.shared.i18n("purchase.error.already"));
        }
    }


    /**
     * Buys through a web page instead of Play billing. The server returns a link that opens in
     * WebViewActivity. There is no callback and isPaying is not used; if the reply has no link,
     * only the loader is hidden.
     */
    public void purchaseEditionLink(
            final Activity activity,
            String productId,
            String editionId,
            String titleId
    ) {
        if (NetworkChangeReceiver.isOnline) {
            // The loader is hidden in the reply handler whatever the reply contains.
            Theme.showLoader(activity, null);

            HashMap<String, String> params = new HashMap<String, String>();
            params.put("productId", productId);
            if (StringUtils.isNotBlank(editionId)) {
                params.put("editionId", editionId);
            }
            if (StringUtils.isNotBlank(titleId)) {
                params.put("titleId", titleId);
            }
            Utility.Log("Purchasing " + productId + " - " + editionId + " - " + titleId);
            ClientRest.request(
                    Configuration.shared.url("purchase_link"),
                    params,
                    NSURLConnection.RequestType.POST,
                    new ClientRest.InterfaceFunctionHttp() {
                        public void ready(String fileData, Integer statusCode, String error) {
                            activity.runOnUiThread(() -> {
                                Theme.hideLoader();
                                final Gson gson = new Gson();
                                Map data = gson.fromJson(fileData, Map.class);
                                if (ApiUtils.getString(data.get("purchaseLink")) != null) {
                                    Utility.Log("PURCHASE LINK -> " + ApiUtils.getString(data.get("purchaseLink")));
                                    Utility.Log(activity.getLocalClassName());
                                    Intent intent = new Intent(activity, WebViewActivity.class);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    intent.putExtra("url", ApiUtils.getString(data.get("purchaseLink")));
                                    intent.putExtra("nativeApp", true);

                                    activity.startActivity(intent);
                                }
                            });
                        }
                    });


        } else {
            activity.runOnUiThread(() -> Theme.offline(activity));
        }
    }

    /**
     * Posts the edition id to the order_scale endpoint and passes the reply's status flag to
     * cbResponse on the UI thread. When offline, it reports false at once on the calling thread.
     */
    public void credits(final Activity activity, String editionId, final Consumer<Boolean> cbResponse) {
        if (NetworkChangeReceiver.isOnline) {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("editionId", editionId);
            ClientRest.request(
                    Configuration.shared.url("order_scale"),
                    params,
                    NSURLConnection.RequestType.POST,
                    new ClientRest.InterfaceFunctionHttp() {
                        public void ready(String fileData, Integer statusCode, String error) {
                            activity.runOnUiThread(() -> {
                                Theme.hideLoader();
                                final Gson gson = new Gson();

                                Map data = gson.fromJson(fileData, Map.class);
                                if (ApiUtils.getBoolean(data.get("status"))) {
                                    cbResponse.accept(true);
                                } else {
                                    cbResponse.accept(false);
                                }
                            });

                        }
                    });


        } else {
            cbResponse.accept(false);
        }
    }

    /**
     * Overload with no callback, so the server's answer is not delivered to any caller.
     */
    public void verify(final Activity activity, String orderId, String receipt) {
        this.verify(activity, orderId, receipt, null);
    }

    /**
     * Sends the purchase token as verifyReceipt together with the server order id. cbResponse gets
     * the reply's status flag on the UI thread; when offline, it gets false at once without a
     * request, and nothing happens if it is null.
     */
    public void verify(final Activity activity, String orderId, String receipt, final Consumer<Boolean> cbResponse) {
        if (NetworkChangeReceiver.isOnline) {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("verifyReceipt", receipt);
            params.put("orderId", orderId);
            ClientRest.request(
                    Configuration.shared.url("order_verify"),
                    params,
                    NSURLConnection.RequestType.POST,
                    new ClientRest.InterfaceFunctionHttp() {
                        public void ready(String fileData, Integer statusCode, String error) {
                            activity.runOnUiThread(() -> {
                                Theme.hideLoader();
                                Utility.Log("JSON RECEIPT " + fileData);

                                final Gson gson = new Gson();
                                Map data = gson.fromJson(fileData, Map.class);
                                if (ApiUtils.getBoolean(data.get("status"))) {
                                    if (cbResponse != null) {
                                        cbResponse.accept(true);
                                    }

                                } else {
                                    if (cbResponse != null) {
                                        cbResponse.accept(false);
                                    }
                                }
                            });
                        }
                    });
        } else if (cbResponse != null) {
            cbResponse.accept(false);
        }
    }

    //store pending payments
    public static void initPendingPayments() {
        Utility.Log("PAYMENT CREATED");
        // The pending list is persisted in CacheData under "pendingPayments". Each entry holds
        // googlePlayId (the Play order id), orderId (the server order id) and receipt (the
        // purchase token).
        ArrayList<Map> data = (ArrayList<Map>) CacheData.getSharedInstance().getSavedJsonData("pendingPayments");
        Utility.Log("" + data);

        // An empty list is saved here so that later readers and addPendingPayment find a list
        // instead of null.
        if (data == null) {
            data = new ArrayList<>();
            CacheData.getSharedInstance().saveJsonWithData(data, "pendingPayments", false);
        }
    }


    public static ArrayList<Map> getPendingPayments() {
        // Returns the list read from the cache; callers change it and then save it back under the
        // same key.
        ArrayList<Map> data = (ArrayList<Map>) CacheData.getSharedInstance().getSavedJsonData("pendingPayments");
        return data;
    }

    /**
     * The match is case-insensitive and returns the first matching entry, or null. googlePlayId
     * must not be null, because equalsIgnoreCase is called on it.
     */
    public static Map getPendingPaymentById(String googlePlayId) {
        for (Map data : Payment.getPendingPayments()) {
            if (googlePlayId.equalsIgnoreCase(ApiUtils.getString(data.get("googlePlayId")))) {
                return data;
            }
        }

        return null;
    }

    /**
     * Appends without checking for an existing entry with the same id; lookups then return the
     * first one.
     */
    public static void addPendingPayment(String googlePlayId, String orderId, String receipt) {
        HashMap data = new HashMap();
        data.put("googlePlayId", googlePlayId);
        data.put("orderId", orderId);
        data.put("receipt", receipt);

        ArrayList<Map> tmp = Payment.getPendingPayments();

        tmp.add(data);
        // The whole list is written back on each change.
        CacheData.getSharedInstance().saveJsonWithData(tmp, "pendingPayments", false);

    }

    /**
     * Compares ids case-insensitively and saves the list again after each removal.
     */
    public static void removePendingPayment(String googlePlayId) {
        ArrayList<Map> data = Payment.getPendingPayments();

        for (int i = 0; i < data.size(); i++) {
            Map obj = data.get(i);
            if (googlePlayId.equalsIgnoreCase(ApiUtils.getString(obj.get("googlePlayId")))) {
                Utility.Log("Removed google play id " + obj.get("googlePlayId") + " - with order id " + obj.get("orderId"));
                data.remove(i);
                CacheData.getSharedInstance().saveJsonWithData(data, "pendingPayments", false);
            }
        }


    }

    /**
     * billingClient and the tmp fields belong to an instance, so callers that all use this shared
     * one see the same client and purchase state.
     */
    public static final Payment shared = new Payment();


}
