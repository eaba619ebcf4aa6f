/*
 * Exercises the ad strip that WebAppView.showAdv adds as the second child of a web app's view. The
 * tests call the ad's WebViewClient directly to follow its spinner, how it handles taps, where it
 * sits beside the web app, and how it reloads on the ConnectionResumed message. State is built
 * through the AppTestCase helpers launch, loadConfiguration and run, and the ad's fields adv, pbar
 * and loading are read directly.
 */
package com.dravato.vnp2;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import org.junit.Test;

import java.util.Map;

import manage.Utility;
import manage.message.MessageHandlerManager;
import manage.network.NetworkChangeReceiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 11: ad views shown through WebAppView.showAdv. */
public class AdvViewTest extends ScreenTestCase {
    /**
     * Every ad map points at this page, and tests compare the loaded page against it.
     */
    static final String AD = BASE + "page/adv";

    /**
     * Builds the map that both showAdv and the AdvView constructor read: an html ad 50 high at the
     * given position, such as "top" or "BOTTOM", that loads AD.
     */
    static Map<String, Object> ad(String position) {
        return Map.of("type", "html", "height", 50.0, "position", position, "data", Map.of("url", AD));
    }

    /**
     * True while the ad is in its loading state: web view gone, progress bar visible and a gray
     * background. The cast assumes the background is a ColorDrawable.
     */
    private static boolean spinning(AdvView ad) {
        return ad.adv.getVisibility() == View.GONE && ad.pbar.getVisibility() == View.VISIBLE
                && ((ColorDrawable) ad.getBackground()).getColor() == Color.GRAY;
    }

    @Test
    public void spinnerUntilLoadedTapsOpenPagesReloadsOnResume() {
        AppViewActivity main = launch(null);
        WebAppView home = main.webAppView;
        home.showAdv(ad("top"));
        AdvView ad = (AdvView) home.getView().getChildAt(1);
        assertEquals(AD, loaded(ad.adv));
        assertTrue(spinning(ad));
        WebViewClient client = shadowOf(ad.adv).getWebViewClient();
        // An error for AD followed by a finish for AD must still leave the spinner up, so a failed
        // load never shows the ad.
        client.onReceivedError(ad.adv, -2, "timeout", AD);
        client.onPageFinished(ad.adv, AD);
        run(600);
        assertTrue(spinning(ad));
        ad.loadUrl();
        // After a fresh loadUrl, a finish for another page is ignored as well. Only the finish for
        // AD, further down, ends the spinner.
        client.onPageFinished(ad.adv, "about:blank");
        run(600);
        assertTrue(spinning(ad));
        client.onPageFinished(ad.adv, AD);
        run(600);
        assertEquals(View.VISIBLE, ad.adv.getVisibility());
        assertEquals(View.GONE, ad.pbar.getVisibility());
        assertEquals(Color.WHITE, ((ColorDrawable) ad.getBackground()).getColor());
        // A link to the ad's own page stays in the ad, and the match ignores case. Any other link
        // is taken over and opened in WebViewActivity with the link as the "url" extra.
        assertFalse(client.shouldOverrideUrlLoading(ad.adv, BASE + "PAGE/ADV"));
        assertTrue(client.shouldOverrideUrlLoading(ad.adv, BASE + "page/offer"));
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(BASE + "page/offer", next.getStringExtra("url"));
        // With a top ad, the web app is laid out below the ad's id.
        assertEquals(ad.getId(), ((RelativeLayout.LayoutParams) home.getWeb().getLayoutParams()).getRule(RelativeLayout.BELOW));
        ad.adv.loadUrl("about:blank");
        // Blanking the ad and then sending ConnectionResumed makes the ad load AD again and show
        // the spinner.
        MessageHandlerManager.sharedManager().sendMessage("ConnectionResumed", null, null);
        assertEquals(AD, loaded(ad.adv));
        assertTrue(spinning(ad));
        client.onPageFinished(ad.adv, AD);
        run(600);
        // Once removed from its parent, the ad no longer answers ConnectionResumed, so the blank
        // page stays.
        ad.removeFromSuperView();
        ad.adv.loadUrl("about:blank");
        MessageHandlerManager.sharedManager().sendMessage("ConnectionResumed", null, null);
        assertEquals("about:blank", loaded(ad.adv));
    }

    @Test
    public void bottomPlacementKeepsTheWebAppAboveTheAd() {
        loadConfiguration();
        WebAppView view = new WebAppView(app);
        // The position is given in upper case here, and it still places the ad at the bottom.
        view.showAdv(ad("BOTTOM"));
        AdvView ad = (AdvView) view.getView().getChildAt(1);
        // The height of 50 goes through Utility.convertPxToDpiInt. The same value becomes the web
        // app's bottom margin, which keeps the web app above the ad.
        int height = Utility.convertPxToDpiInt(50);
        assertEquals(height, ad.getLayoutParams().height);
        assertEquals(RelativeLayout.TRUE, ((RelativeLayout.LayoutParams) ad.getLayoutParams()).getRule(RelativeLayout.ALIGN_PARENT_BOTTOM));
        assertEquals(height, ((RelativeLayout.LayoutParams) view.getWeb().getLayoutParams()).bottomMargin);
    }

    @Test
    public void offlineOnlyTheSpinnerUntilTheConnectionResumes() {
        loadConfiguration();
        NetworkChangeReceiver.isOnline = false;
        WebAppView view = new WebAppView(app);
        // While offline, showAdv adds nothing, and the web app stays the only child.
        view.showAdv(ad("top"));
        assertEquals(1, view.getView().getChildCount());
        // An AdvView built directly while offline loads nothing but still shows the spinner.
        AdvView ad = new AdvView(app, ad("top"));
        assertNull(loaded(ad.adv));
        assertTrue(spinning(ad));
        // ConnectionResumed has no effect while isOnline is still false. The ad loads only after
        // isOnline is set to true.
        MessageHandlerManager.sharedManager().sendMessage("ConnectionResumed", null, null);
        assertNull(loaded(ad.adv));
        NetworkChangeReceiver.isOnline = true;
        MessageHandlerManager.sharedManager().sendMessage("ConnectionResumed", null, null);
        assertEquals(AD, loaded(ad.adv));
    }
}
