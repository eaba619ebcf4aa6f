/*
 * Launches the main screen and drives it through its web apps' bridges and the back key. Covers
 * the tabs loaded, the left drawer, the status bar colour, the overlay set through StandInServer,
 * the ga4_android flag, moving between tabs, opening editions in PdfActivity, and the order in
 * which back closes things.
 */
package com.dravato.vnp2;

import android.content.Intent;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.artifex.mupdfdemo.PdfActivity;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.Test;

import manage.Utility;
import manage.message.MessageHandlerManager;
import stubs.server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 3, 4 and 5: the main screen, navigation from the web apps (the kiosk opening an edition too) and the back key. */
public class MainScreenTest extends ScreenTestCase {

    /**
     * Returns the first OverlayView among the content view's subviews, or null when none was
     * added.
     */
    private static OverlayView overlay(AppViewActivity main) {
        for (View v : main.contentView.subviews()) {
            if (v instanceof OverlayView) {
                return (OverlayView) v;
            }
        }
        return null;
    }

    /** Lets the drawer's slide run to its end, as frames would. */
    private boolean drawerOpen(AppViewActivity main) {
        for (int i = 0; i < 10; i++) {
            run(50);
            main.drawerLayout.computeScroll();
        }
        return main.drawerLayout.isDrawerOpen(Gravity.START);
    }

    @Test
    public void startTabMenuDrawerStatusBarOverlayAndAnalytics() {
        StandInServer.setOverlay("android");
        FirebaseAnalytics.loggedEvents.clear();
        AppViewActivity main = launch(null);
        assertTrue(loaded(main.webAppView).endsWith("apps/home/index.html"));
        assertTrue(loaded(main.menu).endsWith("apps/menu/index.html"));
        DrawerLayout.LayoutParams drawer = (DrawerLayout.LayoutParams) main.leftMenuView.getLayoutParams();
        assertEquals(Gravity.LEFT, drawer.gravity);
        // The drawer takes 80% of the screen width: at w360dp mdpi that is 360 × 0.8 = 288 px.
        assertEquals((int) (Utility.getScreenWidth(main) * 0.8f), drawer.width);
        assertEquals(Color.parseColor("#17457F"), main.getWindow().getStatusBarColor());
        assertEquals(BASE + "page/overlay", loaded(overlay(main).web.web));
        AppEvents.getSharedInstance().screenView("home", "tab");
        assertEquals("screen_view", FirebaseAnalytics.loggedEvents.get(0).name);
    }

    @Test
    public void overlayVisibilityAndAnalyticsFlag() {
        StandInServer.setOverlay("all");
        loadConfiguration();
        FirebaseAnalytics.loggedEvents.clear();
        // Once ga4_android is switched from "1" to "0", screen views are no longer logged.
        screen("\"ga4_android\":\"1\"", "\"ga4_android\":\"0\"");
        AppEvents.getSharedInstance().screenView("home", "tab");
        assertTrue(FirebaseAnalytics.loggedEvents.isEmpty());
        // The overlay is added for visibility "all" but not for "ios".
        assertNotNull(overlay(screen("\"visibility\":\"all\"", "\"visibility\":null")));
        assertNull(overlay(screen("\"visibility\":null", "\"visibility\":\"ios\"")));
    }

    @Test
    public void webAppsNavigate() {
        AppViewActivity main = launch(null);
        Web.AppBridge menu = bridge(main.menu);
        menu.showMenu();
        assertTrue(drawerOpen(main));
        menu.hideMenu();
        assertFalse(drawerOpen(main));
        menu.showMenu();
        assertTrue(drawerOpen(main));
        // Changing the tab from the menu closes the drawer and loads the kiosk app.
        menu.changeTab("kiosk");
        assertFalse(drawerOpen(main));
        assertEquals("kiosk", main.currentTab);
        assertTrue(loaded(main.webAppView).endsWith("apps/kiosk/index.html"));
        WebAppView kiosk = main.webAppView;
        Web.AppBridge kioskApp = bridge(kiosk);
        kioskApp.openEdition("1", 2);
        run(50);
        Intent edition = shadowOf(main).getNextStartedActivity();
        assertEquals("1", edition.getStringExtra("url"));
        assertEquals(2, edition.getIntExtra("page", -1));
        menu.changeTab("nothing");
        run(50);
        // An unknown tab name leaves the current web app in place.
        assertSame(kiosk, main.webAppView);
        kioskApp.changeMainTab();
        run(50);
        assertEquals("home", main.currentTab);
        // Returning to the main tab releases the kiosk view's web.
        assertNull(kiosk.getWeb());
        main.loadAppTab("kiosk");
        // Tapping the navigation bar image also returns to home.
        main.webAppView.getNavigationBar().getImage().performClick();
        run(50);
        assertEquals("home", main.currentTab);
        main.loadAppTab("kiosk");
        // ProductBuyed with "2" returns to home and opens edition 2 at page 0.
        MessageHandlerManager.sharedManager().sendMessage("ProductBuyed", "2", null);
        run(50);
        assertEquals("home", main.currentTab);
        Intent reader = shadowOf(main).getNextStartedActivity();
        assertEquals(PdfActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals("2", reader.getStringExtra("url"));
        assertEquals(0, reader.getIntExtra("page", -1));
    }

    @Test
    public void backClosesOverlayThenWebHistoryThenTabThenLeavesAndStopsListening() {
        StandInServer.setOverlay("all");
        AppViewActivity main = launch(null);
        OverlayView overlay = overlay(main);
        // Back first removes the overlay, then goes back in the web history, then returns from
        // kiosk to home, and only from home finishes the activity.
        main.onBackPressed();
        assertNull(overlay.getParent());
        WebView web = main.webAppView.getWeb().web;
        shadowOf(web).setCanGoBack(true);
        main.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        main.loadAppTab("kiosk");
        main.onBackPressed();
        assertEquals("home", main.currentTab);
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
        controllers.get(main).pause().stop().destroy();
        launch(null);
        MessageHandlerManager.sharedManager().sendMessage("ProductBuyed", "2", null);
        run(50);
        // After the first screen is destroyed and a second is launched, one ProductBuyed starts
        // exactly one reader.
        assertEquals(PdfActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
