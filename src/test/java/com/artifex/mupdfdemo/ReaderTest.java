/*
 * Walks the reader through opening an edition and using each control in portrait, where every view
 * is one page. Each test opens an edition through reader and then drives its buttons, found by
 * field name, along with touches on the reader view and its popups. It checks the results in the
 * database, the download cache, the stored favourites, the started intents and the logged
 * analytics events. Some tests first change shared state, such as the network flag, the cached
 * issue data or the stored routing, to reach the offline, missing-data and failing-request paths.
 */
package com.artifex.mupdfdemo;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dravato.vnp2.ArticlesView;
import com.dravato.vnp2.Configuration;
import com.dravato.vnp2.DoubleProgress;
import com.dravato.vnp2.PdfCarousel;
import com.dravato.vnp2.PdfManager;
import com.dravato.vnp2.PopupContentView;
import com.dravato.vnp2.WebAppView;
import com.dravato.vnp2.WebViewActivity;
import com.dravato.vnp2.managePageFavorites;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.lucasr.twowayview.TwoWayView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import manage.Database;
import manage.Utility;
import manage.Versioning;
import manage.downloadmanager.DownloadManager;
import manage.network.NetworkChangeReceiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 12 and 13: the reader opens an edition and its controls work. */
public class ReaderTest extends ReaderTestCase {

    @Test
    public void opensTheEditionAtTheAskedPageAndDownloadsItsPages() {
        PdfActivity a = reader("1", 1);
        PdfManager m = a.pdfManager;
        assertEquals(1, m.pdfReader.getCurrentIndex());
        // The reader window is secure, so its pages are kept out of screenshots.
        assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        // The progress bar is hidden once all pages are in.
        assertEquals(View.GONE, find(m, DoubleProgress.class).getVisibility());
        // Every page URL of the edition has been downloaded by the time the reader counts as
        // loaded.
        assertEquals(3, m.getPdfUrlArray().size());
        for (String page : m.getPdfUrlArray()) {
            assertTrue(DownloadManager.getInstance().fileIsDownloaded(page));
        }
        ImageView page = find(m.pdfAdapter.getView(1, null, m.pdfReader), ImageView.class);
        assertNotNull(page.getDrawable());
        // Download labels count from one, so index 2 is Page 3.
        assertEquals("Page 3", m.pdfAdapter.downloader.getDownloadLabel(2));
        // Opening stores the edition's name and thumbnail path in the editions table.
        Cursor c = Database.getInstance().getmDb().rawQuery("SELECT edition_name, image FROM editions WHERE hash = '1'", null);
        assertTrue(c.moveToFirst());
        assertEquals("Daily News", c.getString(0));
        assertTrue(c.getString(1).endsWith("/editions/1/thumbs/1.png"));
        c.close();
    }

    @Test
    public void withoutPageOpensAtTheRememberedOne() {
        // With page -1 a first open starts at 0, and a later one starts at the page that was
        // showing when the reader closed.
        PdfActivity a = reader("1", -1);
        assertEquals(0, a.pdfManager.pdfReader.getCurrentIndex());
        a.pdfManager.pdfReader.setDisplayedViewIndex(2);
        a.finish();
        assertEquals(2, reader("1", -1).pdfManager.pdfReader.getCurrentIndex());
    }

    @Test
    public void openingTheShownEditionJumpsAnotherReplacesIt() {
        PdfActivity a = reader("1", 0);
        // Opening the edition already shown only jumps the same activity, while a different
        // edition finishes it and a new reader takes over.
        PdfActivity.open("1", 2);
        assertEquals(2, a.pdfManager.pdfReader.getCurrentIndex());
        assertTrue(PdfActivity.pdfActivity == a && !a.isFinishing());
        PdfActivity b = reader("2", 0);
        assertTrue(a.isFinishing());
        assertEquals("2", b.pdfManager.hash);
    }

    @Test
    public void offlineOpensOnlyEditionsReadBefore() {
        // Reading edition 1 online leaves its data cached, so it is the only one that can open
        // offline.
        reader("1", 0).finish();
        NetworkChangeReceiver.isOnline = false;
        PdfActivity a = reader("2", 0);
        // An edition never read cannot open offline: the reader closes and an offline alert is
        // shown.
        assertTrue(a.isFinishing());
        assertEquals("You are offline", alertTitle());
        PdfActivity b = reader("1", 0);
        assertFalse(b.isFinishing());
        assertTrue(b.pdfManager.canRead());
        assertEquals(3, b.pdfManager.pdfAdapter.getCount());
    }

    @Test
    public void editionWithoutSummaryOrReadableFlagOpensWithTheBuyBar() throws Exception {
        reader("1", 0).finish();
        // The issue data is cached under the issue URL. Renaming the summary and isReadable keys
        // there makes them missing on the next open, and going offline forces that open to use the
        // cache.
        File kept = new File(DownloadManager.getInstance().getFilePath(Configuration.shared.url("issue", Map.of("issue", "1"))));
        FileUtils.writeStringToFile(kept, FileUtils.readFileToString(kept, "UTF-8")
                .replace("\"summary\"", "\"-\"").replace("\"isReadable\"", "\"_\""), "UTF-8");
        NetworkChangeReceiver.isOnline = false;
        PdfManager m = reader("1", 0).pdfManager;
        // Without a summary the summary button is hidden, and without the readable flag the buy
        // bar is built.
        assertEquals(View.GONE, ((View) field(m, "button_summary")).getVisibility());
        assertNotNull(field(m, "bottom_pay"));
    }

    @Test
    public void failedArticleListLeavesTheReaderWithoutArticles() {
        String key = "configuration_routing";
        // Pointing the article list route elsewhere makes that request fail, and reloading the
        // configuration puts the change into use.
        Versioning.getIstance().setValue(key, Versioning.getIstance().getValue(key).replace("/articles/", "/missing/"));
        Configuration.shared.loadConfiguration(c -> { }, true);
        PdfManager m = reader("1", 0).pdfManager;
        assertNotNull(m.pdfReader);
        // The reader still opens, but with the article button hidden.
        assertEquals(View.GONE, ((View) field(m, "button_article")).getVisibility());
    }

    @Test
    public void unknownEditionIsNotAvailableThenCloses() {
        // The activity is opened directly so that the test can catch the not-available alert while
        // the reader is still open.
        PdfActivity.open("9", 0);
        PdfActivity a = open(Utility.mainActivity, PdfActivity.class);
        await(() -> "This edition is not available".equals(alertTitle()));
        // The reader stays open until the alert is confirmed.
        assertFalse(a.isFinishing());
        confirm(true);
        assertTrue(a.isFinishing());
    }

    @Test
    public void tapTogglesTheControlsAndCloseFinishes() {
        PdfActivity a = reader("1", 0);
        PdfManager m = a.pdfManager;
        View close = field(m, "button_close");
        View controls = field(m, "bottomView");
        View pages = field(m, "button_pages");
        // Each touch toggles the controls, which start shown: hidden, shown, hidden. Waiting after
        // each touch lets the reader settle on a single tap before the check.
        for (int shown : new int[]{View.GONE, View.VISIBLE, View.GONE}) {
            touch(m.pdfReader, 5, 5, SystemClock.uptimeMillis());
            run(400);
            assertEquals(shown, close.getVisibility());
            assertEquals(shown, controls.getVisibility());
        }
        pages.performClick();
        long t = SystemClock.uptimeMillis();
        // With the carousel shown by the pages button, two touches 100 apart leave the controls
        // and the carousel hidden and the button unselected.
        touch(m.pdfReader, 5, 5, t);
        touch(m.pdfReader, 5, 5, t + 100);
        run(400);
        assertEquals(View.GONE, controls.getVisibility());
        assertEquals(View.GONE, find(m, PdfCarousel.class).getVisibility());
        assertFalse(pages.isSelected());
        close.performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void articlesButtonShowsOnPagesWithArticles() {
        PdfManager m = reader("1", 0).pdfManager;
        View button = field(m, "button_article");
        List<Map> articles = field(m, "articles");
        // An article placed on page 3, counted from one, makes the button appear on index 2 but
        // not on index 1.
        articles.set(2, Map.of("id", 103, "page", 3));
        m.pdfReader.setDisplayedViewIndex(1);
        assertEquals(View.GONE, button.getVisibility());
        m.pdfReader.setDisplayedViewIndex(2);
        assertEquals(View.VISIBLE, button.getVisibility());
    }

    static String loaded(WebAppView w) {
        // Gives the last URL the popup's web view was asked to load.
        return shadowOf((WebView) w.getWeb().web).getLastLoadedUrl();
    }

    @Test
    public void carouselThumbnailJumpsToItsPage() {
        PdfManager m = reader("1", 0).pdfManager;
        View pages = field(m, "button_pages");
        pages.performClick();
        PdfCarousel carousel = find(m, PdfCarousel.class);
        assertEquals(View.VISIBLE, carousel.getVisibility());
        assertTrue(pages.isSelected());
        TwoWayView strip = find(carousel, TwoWayView.class);
        // Thumbnails are added asynchronously, so the strip is awaited until all three are there;
        // their labels count from one.
        await(() -> strip.getChildCount() == 3);
        View third = strip.getChildAt(2);
        assertEquals("3", find(third, TextView.class).getText().toString());
        third.performClick();
        assertEquals(2, m.pdfReader.getCurrentIndex());
        // A second tap on the pages button hides the carousel.
        pages.performClick();
        assertEquals(View.GONE, carousel.getVisibility());
    }

    @Test
    public void summaryAndArticlesOpenInPopupsThatBackCloses() {
        PdfActivity a = reader("1", 0);
        PdfManager m = a.pdfManager;
        ((View) field(m, "button_summary")).performClick();
        WebAppView summary = find(find(m, PopupContentView.class), WebAppView.class);
        // The summary popup loads the summary web app and is given the edition as an init
        // argument.
        assertTrue(loaded(summary).endsWith("apps/summary/index.html"));
        assertEquals("1", summary.getWeb().initArgs.get("edition"));
        a.onBackPressed();
        assertFalse(PopupContentView.isShowing());
        ((View) field(m, "button_article")).performClick();
        run(50);
        ArticlesView articles = find(m, ArticlesView.class);
        ListView list = find(articles, ListView.class);
        // Page 0 lists two articles. The second opens in a popup over the list, and the list stays
        // hidden until that popup closes.
        assertEquals(2, list.getAdapter().getCount());
        list.performItemClick(null, 1, 1);
        WebAppView article = all(articles.popupContentView, WebAppView.class).get(0);
        assertTrue(loaded(article).endsWith("apps/article/index.html"));
        assertEquals("102", article.getWeb().initArgs.get("article"));
        assertEquals(View.GONE, articles.getVisibility());
        // Back unwinds one layer at a time: first the article popup, then the list popup, and only
        // then the activity.
        a.onBackPressed();
        assertEquals(View.VISIBLE, articles.getVisibility());
        assertTrue(PopupContentView.isShowing());
        a.onBackPressed();
        assertFalse(PopupContentView.isShowing());
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void fluidMultimediaAndShareFollowThePage() {
        PdfActivity a = reader("1", 0);
        PdfManager m = a.pdfManager;
        View fluid = field(m, "button_fluid");
        View multimedia = field(m, "button_multimedia");
        assertEquals(View.GONE, multimedia.getVisibility());
        fluid.performClick();
        run(50);
        Intent web = shadowOf(a).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        // On index 0, fluid opens the fluid page for page 1, counted from one.
        assertTrue(web.getStringExtra("url").endsWith("/page/fluid?edition=1&page=1"));
        m.pdfReader.setDisplayedViewIndex(1);
        // On index 1 fluid is hidden, and multimedia opens a popup with the edition's media page.
        assertEquals(View.GONE, fluid.getVisibility());
        multimedia.performClick();
        run(50);
        WebAppView media = find(find(m, PopupContentView.class), WebAppView.class);
        assertTrue(loaded(media).endsWith("/page/multimedia?edition=1"));
        // The popup's round button closes it.
        media.buttonCircleImage.performClick();
        assertFalse(PopupContentView.isShowing());
        ((View) field(m, "button_share")).performClick();
        Intent share = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // Share wraps the text intent in a chooser, and the text links to the shown page, 2
        // counted from one.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("/page/share?edition=1&page=2"));
    }

    @Test
    public void favoriteButtonTogglesThePageAndARemovedOneComesBack() {
        PdfManager m = reader("1", 1).pdfManager;
        View favorite = field(m, "button_favorite");
        favorite.performClick();
        assertTrue(favorite.isSelected());
        List<?> saved = managePageFavorites.getSharedInstance().getFavorites();
        assertEquals(1, saved.size());
        // Favourites are stored by index, so index 1 is saved as page 1.
        assertEquals("1", String.valueOf(((Map<?, ?>) saved.get(0)).get("page")));
        assertTrue(syncFavorites());
        favorite.performClick();
        assertFalse(favorite.isSelected());
        assertTrue(managePageFavorites.getSharedInstance().getFavorites().isEmpty());
        // Leaving the page and coming back reads the favourite state again, so the button shows
        // unselected after the removal and selected after the page is added back.
        m.pdfReader.setDisplayedViewIndex(2);
        m.pdfReader.setDisplayedViewIndex(1);
        assertFalse(favorite.isSelected());
        favorite.performClick();
        m.pdfReader.setDisplayedViewIndex(2);
        m.pdfReader.setDisplayedViewIndex(1);
        assertTrue(favorite.isSelected());
        assertTrue(syncFavorites());
        assertEquals(1, managePageFavorites.getSharedInstance().getFavorites().size());
        assertTrue(managePageFavorites.getSharedInstance().exists("1", 1));
    }

    @Test
    public void analyticsEventsOfTheReader() {
        FirebaseAnalytics.loggedEvents.clear();
        PdfActivity a = reader("1", 0);
        PdfManager m = a.pdfManager;
        // Letting time pass before the swipe gives the first page a duration of at least 100.
        run(100);
        long t = SystemClock.uptimeMillis();
        // A leftward swipe turns to index 1, and the change event names the page that was left, 1
        // counted from one, with its sections and time shown.
        m.pdfReader.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 300, 0));
        m.pdfReader.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 200, 300, 0));
        m.pdfReader.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 100, 300, 0));
        assertEquals(1, m.pdfReader.getCurrentIndex());
        run(400);
        t = SystemClock.uptimeMillis();
        // Two quick touches log the zoom event.
        touch(m.pdfReader, 5, 5, t);
        touch(m.pdfReader, 5, 5, t + 100);
        run(400);
        ((View) field(m, "button_favorite")).performClick();
        ((View) field(m, "button_share")).performClick();
        // Finishing logs a change event for the page then shown, 2 counted from one.
        a.finish();
        List<String> names = new ArrayList<>();
        for (FirebaseAnalytics.LoggedEvent e : FirebaseAnalytics.loggedEvents) {
            names.add(e.name);
        }
        assertEquals(List.of("open_edition", "change_page_edition", "zoom_edition", "add_favorite", "share_edition",
                "change_page_edition"), names);
        Bundle open = FirebaseAnalytics.loggedEvents.get(0).params;
        // The open event carries the starting page, whether the edition is readable, and its id
        // prefixed edition-.
        assertEquals(0, open.getInt("initial_page"));
        assertTrue(open.getBoolean("readable"));
        assertEquals("edition-1", open.getString("edition_id"));
        Bundle first = FirebaseAnalytics.loggedEvents.get(1).params;
        assertEquals("1", first.getString("page"));
        assertEquals("News", first.getString("parent_section"));
        assertEquals("Front page", first.getString("section"));
        assertTrue(first.getLong("duration") >= 100);
        assertEquals("2", FirebaseAnalytics.loggedEvents.get(5).params.getString("page"));
        // The share event carries the section of the page shown at index 1.
        assertEquals("Politics", FirebaseAnalytics.loggedEvents.get(4).params.getString("section"));
    }
}
