/*
 * Drives NetworkChangeReceiver by setting the active network on the shadow ConnectivityManager and
 * broadcasting CONNECTIVITY_ACTION. It then checks isOnline, the ConnectionPaused and
 * ConnectionResumed messages caught by listen, and whether an ad on screen starts loading again
 * when the connection returns.
 */
package com.dravato.vnp2;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.Arrays;
import java.util.List;

import manage.network.NetworkChangeReceiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 7: isOnline follows the network and the connection messages reach their listeners. */
public class ConnectivityTest extends ScreenTestCase {

    /**
     * Sets a Wi-Fi network as connected or disconnected, broadcasts the change, and gives the
     * receiver 50 ms to act on it.
     */
    private void network(boolean up) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(up ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, up));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        run(50);
    }

    @Test
    public void isOnlineFollowsTheNetwork() {
        AppViewActivity main = launch(null);
        List<String> heard = listen("ConnectionPaused", "ConnectionResumed");
        main.webAppView.showAdv(AdvViewTest.ad("top"));
        AdvView ad = (AdvView) main.webAppView.getView().getChildAt(1);
        network(false);
        // Losing the network twice in a row yields only one ConnectionPaused, so an unchanged
        // state is not announced again.
        network(false);
        assertFalse(NetworkChangeReceiver.isOnline);
        assertEquals(Arrays.asList("ConnectionPaused"), heard);
        // A load error while offline leaves the ad not loading. loading being true after the
        // network returns therefore shows that the resume restarted it.
        shadowOf(ad.adv).getWebViewClient().onReceivedError(ad.adv, -2, "offline", ad.advUrl);
        assertFalse(ad.loading);
        network(true);
        assertTrue(NetworkChangeReceiver.isOnline);
        assertEquals(Arrays.asList("ConnectionPaused", "ConnectionResumed"), heard);
        assertTrue(ad.loading);
    }
}
