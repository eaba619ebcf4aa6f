/*
 * Runs whole Play purchases through Payment.shared. BillingClient.deliverNextPurchase queues the
 * product and receipt that the next purchase receives. purchase starts a purchase with
 * results::add as its callback, and readable asks the server's issue endpoint whether the edition
 * is now open. Each test starts from a launched main screen with Payment.shared cleaned and the
 * pending list set up again, so no purchase from an earlier test leaks in. Results arrive
 * asynchronously, so every check first awaits a result or a change in the pending list. heldByPlay
 * opens a second billing client to see which purchases the billing side still holds.
 */
package com.dravato.vnp2;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryPurchasesParams;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import cn.pedant.SweetAlert.SweetAlertDialog;
import manage.network.NetworkChangeReceiver;
import manage.server.API;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job 16: Play purchases of editions, verified by the server. */
public class PaymentTest extends AppTestCase {
    private AppViewActivity main;
    /**
     * Every Boolean the purchase callback reports, in order. The tests compare it to a whole list,
     * so an extra or a missing callback fails.
     */
    private final List<Boolean> results = new ArrayList<>();

    @Before
    public void startApp() {
        main = launch(null);
        // Both calls run before each test, so a purchase left running or pending by an earlier
        // test cannot change the outcome.
        Payment.shared.clean();
        Payment.initPendingPayments();
    }

    private void purchase(String edition) {
        // Each finished purchase appends exactly one true or false to results through this
        // callback.
        Payment.shared.purchaseEditionId(main, results::add, "edition-" + edition, edition, "");
    }

    private boolean readable(String edition) {
        // A one-slot array lets the callback lambda hand the response out. await spins until it
        // arrives, then the server's isReadable value is cast to Boolean.
        HashMap[] issue = new HashMap[1];
        API.getSharedInstance().engineCall(Configuration.shared.url("issue", Map.of("issue", edition)), (c, id, r) -> issue[0] = r, "test");
        await(() -> issue[0] != null);
        return (Boolean) issue[0].get("isReadable");
    }

    private static String alertTitle() {
        return ((SweetAlertDialog) ShadowDialog.getLatestDialog()).getTitleText();
    }

    @Test
    public void deliveredPurchaseIsVerifiedAndMakesTheEditionReadable() {
        assertFalse(readable("2"));
        // Queued before purchase, so the purchase flow is answered with this product and receipt.
        BillingClient.deliverNextPurchase("edition_2", "receipt-1");
        purchase("2");
        await(() -> !results.isEmpty());
        assertEquals(List.of(true), results);
        // A verified purchase leaves nothing pending.
        assertTrue(Payment.getPendingPayments().isEmpty());
        assertTrue(readable("2"));
    }

    @Test
    public void unpaidRunningOrOfflinePurchasesFail() {
        purchase("2");
        // The second call comes while the first is still running, so it only raises the
        // in-progress alert. The first call has no queued purchase and ends false.
        purchase("2");
        assertEquals("A purchase is already in progress", alertTitle());
        await(() -> !results.isEmpty());
        // The extra wait lets any late callback arrive, so the single false shows that the two
        // calls reported only one result between them.
        run(200);
        assertEquals(List.of(false), results);
        // isOnline is a static flag, so it is set back to true below; otherwise it would leak into
        // later tests.
        NetworkChangeReceiver.isOnline = false;
        purchase("2");
        run(50);
        assertEquals(List.of(false, false), results);
        assertEquals("You are offline", alertTitle());
        NetworkChangeReceiver.isOnline = true;
        assertFalse(readable("2"));
    }

    /** The one-time purchases that Play holds, as another client of the billing service sees them. */
    private List<Purchase> heldByPlay() {
        // A separate client with a listener that does nothing, so the query never goes through
        // Payment.
        BillingClient client = BillingClient.newBuilder(app).setListener((r, p) -> { }).enablePendingPurchases().build();
        List<List<Purchase>> held = new ArrayList<>();
        client.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {
                client.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
                        (r, list) -> held.add(list));
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
        // queryPurchasesAsync answers on a callback, and held collects that one answer.
        await(() -> !held.isEmpty());
        return held.get(0);
    }

    @Test
    public void aPurchaseTheServerRefusesStaysPendingUntilTheNextStartChecksIt() {
        // The server refuses the receipt " ", so this purchase stays in the pending list. The test
        // waits for that before it starts the second purchase.
        BillingClient.deliverNextPurchase("edition_2", " ");
        purchase("2");
        await(() -> !Payment.getPendingPayments().isEmpty());
        BillingClient.deliverNextPurchase("edition_2", "receipt-2");
        purchase("2");
        await(() -> !results.isEmpty());
        assertEquals(List.of(true), results);
        // The second purchase is accepted and reports true, yet the refused one is still the only
        // pending entry.
        List<Map> pending = Payment.getPendingPayments();
        assertEquals(1, pending.size());
        assertEquals(" ", pending.get(0).get("receipt"));
        // The billing side still holds the refused purchase under the same token.
        assertEquals(" ", heldByPlay().get(0).getPurchaseToken());
        // The setup of a new Payment goes over the pending purchases again. The test passes once
        // the billing side holds none.
        new Payment().setup(main);
        await(() -> heldByPlay().isEmpty());
    }
}
