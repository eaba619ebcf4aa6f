/*
 * Exercises the web-app host through real activities. WebViewActivity shows a single URL, and
 * AppViewActivity's WebAppView hosts local apps under apps/<name>/index.html, remote web apps with
 * init arguments, plain pages, overlays and popups. Init arguments travel two ways: the bridge
 * registered as app returns them as JSON, and onPageFinished evaluates them into window.initArgs.
 * Overlays come from the server's setOverlay and sit as the second child of the content view. The
 * configuration's closable flag decides whether a close button sits on the web view's top-right
 * corner. Popups stack an ArticlesView and the article it opened, and back or the bridge's close
 * unwinds them; stopExit makes the launcher's back key broadcast KEY_BACK_PRESS.
 */
package com.dravato.vnp2;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import manage.Utility;
import stubs.server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 9 and 10: WebViewActivity and the web-app host (Web, WebAppView, OverlayView, PopupContentView). */
public class WebHostTest extends ScreenTestCase {
    private static final String PAGE = BASE + "page/news";

    /**
     * Starts WebViewActivity with only the url extra set.
     */
    private WebViewActivity webViewActivity(String url) {
        Intent intent = new Intent(app, WebViewActivity.class).putExtra("url", url);
        return Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
    }

    @Test
    public void webViewActivityShowsTheUrlWithACloseButton() {
        loadConfiguration();
        WebViewActivity page = webViewActivity(PAGE);
        assertEquals(PAGE, loaded(page.webAppView));
        assertEquals(View.VISIBLE, page.webAppView.getNavigationBar().getVisibility());
        // The round button is hidden here, and the navigation bar's button closes the activity.
        assertEquals(View.GONE, page.webAppView.buttonCircleImage.getVisibility());
        page.webAppView.getNavigationBar().imageButton.performClick();
        assertTrue(page.isFinishing());
    }

    @Test
    public void hostsLocalAppsWithArgsRemoteAppsAndPagesUnderTheTopBar() {
        AppViewActivity main = launch(null);
        WebView home = main.webAppView.getWeb().web;
        assertTrue(loaded(home).endsWith("apps/home/index.html"));
        assertEquals("{\"title\":\"Home\"}", bridge(main.webAppView).getInitArgs());
        // Robolectric never runs the page, so onPageFinished is called by hand. It injects the
        // args as window.initArgs.
        shadowOf(home).getWebViewClient().onPageFinished(home, loaded(home));
        assertEquals("window.initArgs = {\"title\":\"Home\"};", shadowOf(home).getLastEvaluatedJavascript());
        WebAppView view = new WebAppView(main);
        // A local app with no folder loads nothing.
        view.loadLocalApp("missing", null);
        assertNull(loaded(view));
        view.loadWebApp(BASE + "page/remote", Map.of("edition", "1"));
        assertEquals(BASE + "page/remote", loaded(view));
        assertEquals("{\"edition\":\"1\"}", bridge(view).getInitArgs());
        view.loadWeb(PAGE);
        assertEquals(PAGE, loaded(view));
        // Only messages sent from here on are recorded, so the loads above add nothing.
        List<String> heard = listen("showMenu", "changeMainTab");
        view.showTopBar(true);
        assertEquals(View.VISIBLE, view.getNavigationBar().getVisibility());
        assertNotNull(view.getNavigationBar().getImage().getDrawable());
        // The round button sends showMenu and the bar's image sends changeMainTab, in that order.
        view.buttonCircleImage.performClick();
        view.getNavigationBar().getImage().performClick();
        assertEquals(Arrays.asList("showMenu", "changeMainTab"), heard);
        ButtonCircleImage menu = view.buttonCircleImage;
        AtomicInteger closed = new AtomicInteger();
        // showCloseButton puts a new round button in place of the menu one, which is taken out of
        // the view. Tapping it runs the action once.
        view.showCloseButton(closed::incrementAndGet);
        assertNull(menu.getParent());
        view.buttonCircleImage.performClick();
        assertEquals(1, closed.get());
    }

    @Test
    public void tabWithUrlLoadsTheRemoteWebApp() {
        loadConfiguration();
        // The kiosk tab's app key is replaced by a url, so loadAppTab loads that remote page and
        // passes the tab's title as args.
        AppViewActivity main = screen("\"app\":\"kiosk\"", "\"url\":\"" + BASE + "page/kiosk\"");
        main.loadAppTab("kiosk");
        assertEquals(BASE + "page/kiosk", loaded(main.webAppView));
        assertEquals("{\"title\":\"Kiosk\"}", bridge(main.webAppView).getInitArgs());
    }

    @Test
    public void overlayLinksOpenInWebViewActivityAndCloseIt() {
        StandInServer.setOverlay("all");
        AppViewActivity main = launch(null);
        OverlayView overlay = (OverlayView) main.contentView.getChildAt(1);
        WebView web = overlay.web.web;
        assertEquals(BASE + "page/overlay", loaded(web));
        WebViewClient client = shadowOf(web).getWebViewClient();
        assertFalse(client.shouldOverrideUrlLoading(web, "file:///android_asset/notice.html"));
        assertNotNull(overlay.getParent());
        // An http link removes the overlay and is handed to a new WebViewActivity.
        assertTrue(client.shouldOverrideUrlLoading(web, "http://127.0.0.1/page/link"));
        assertNull(overlay.getParent());
        WebViewActivity page = open(main, WebViewActivity.class);
        assertEquals("http://127.0.0.1/page/link", loaded(page.webAppView));
    }

    @Test
    public void overlayCloseButtonOnlyWhenClosableOnTheWebCorner() {
        StandInServer.setOverlay("all");
        loadConfiguration();
        AppViewActivity main = screen("\"closable\":true", "\"closable\":false");
        OverlayView overlay = (OverlayView) main.contentView.getChildAt(1);
        // When not closable, the web view is the overlay's only child.
        assertEquals(1, overlay.getChildCount());
        main = screen("\"closable\":false", "\"closable\":true");
        overlay = (OverlayView) main.contentView.getChildAt(1);
        // After layout, the close button's centre sits on the web view's top-right corner. Its top
        // is half its width above the web view's top, and its right edge half a width beyond the
        // web view's right.
        run(50);
        View close = overlay.getChildAt(1);
        int half = close.getWidth() / 2;
        assertEquals(overlay.web.getTop() - half, close.getTop());
        assertEquals(overlay.web.getRight() + half, close.getRight());
        close.performClick();
        assertNull(overlay.getParent());
    }

    /**
     * Builds a popup holding an ArticlesView of one article and taps that article. The WebAppView
     * it opens becomes the second child of the list's parent, beside the list.
     */
    private static WebAppView openArticle(AppViewActivity main) {
        PopupContentView popup = new PopupContentView(main);
        main.contentView.addView(popup);
        ArticlesView list = new ArticlesView(main);
        list.edition_id = "1";
        list.popupContentView = popup;
        list.setArticles(List.of(Map.of("id", "7", "title", "First")));
        popup.addContent(list);
        ((ListView) list.getChildAt(0)).performItemClick(null, 0, 0);
        return (WebAppView) ((ViewGroup) list.getParent()).getChildAt(1);
    }

    @Test
    public void popupsStackAndGoBackPageByPage() {
        AppViewActivity main = launch(null);
        WebAppView article = openArticle(main);
        View list = ((ViewGroup) article.getParent()).getChildAt(0);
        assertTrue(loaded(article).endsWith("apps/article/index.html"));
        assertTrue(bridge(article).getInitArgs().contains("\"article\":\"7\""));
        assertEquals(View.GONE, list.getVisibility());
        // The first back removes only the article and shows the list again, and the popup stays.
        PopupContentView.backForDismiss();
        assertNull(article.getParent());
        assertEquals(View.VISIBLE, list.getVisibility());
        assertTrue(PopupContentView.isShowing());
        PopupContentView.backForDismiss();
        assertFalse(PopupContentView.isShowing());
        // Dismissing takes the popup out of the content view, not only out of sight.
        assertFalse(main.contentView.getChildAt(main.contentView.getChildCount() - 1) instanceof PopupContentView);
        PopupContentView popup = openArticle(main).popupContentView;
        // back on the popup instance unwinds the same way: two calls close it.
        popup.back();
        popup.back();
        assertFalse(PopupContentView.isShowing());
    }

    @Test
    public void webAppClosesItsPopupOrActivity() {
        AppViewActivity main = launch(null);
        WebAppView article = openArticle(main);
        // close from the article's page closes the whole popup, leaving the content view with its
        // one original child.
        bridge(article).close();
        run(50);
        assertFalse(PopupContentView.isShowing());
        assertEquals(1, main.contentView.getChildCount());
        WebViewActivity page = webViewActivity(PAGE);
        // In a WebViewActivity, the same close finishes the activity.
        bridge(page.webAppView).close();
        run(50);
        assertTrue(page.isFinishing());
    }

    @Test
    public void pagesHoldTheBackKeyWhileTheyAsk() {
        AppViewActivity main = launch(null);
        MainActivity launcher = (MainActivity) Utility.mainActivity;
        List<String> heard = listen("KEY_BACK_PRESS");
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // The run(50) lets the bridge call take effect before the key press. While the page holds
        // the key, the launcher consumes back and broadcasts KEY_BACK_PRESS.
        bridge(main.webAppView).stopExit(true);
        run(50);
        assertTrue(launcher.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(Arrays.asList("KEY_BACK_PRESS"), heard);
        // Once released, back no longer broadcasts, so the list stays at one entry.
        bridge(main.webAppView).stopExit(false);
        run(50);
        launcher.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(1, heard.size());
    }
}
