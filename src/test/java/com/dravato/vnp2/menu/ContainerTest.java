/*
 * Drives Container under Robolectric and checks five things: page layout, the phone side menu and
 * its shadow, tab changes by id, index and message, the single web view kept by load, and that a
 * tablet configuration ignores menu messages. The container helper puts the Container in a bare
 * Activity. It fills it with anonymous ContentView pages that log appear and disappear calls into
 * one shared list, so tests can compare exact event sequences. scrollY draws the view before
 * reading the scroll position, so a running smooth scroll can advance.
 */
package com.dravato.vnp2.menu;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import com.dravato.vnp2.AppTestCase;
import com.dravato.vnp2.WebAppView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import manage.gui.ContentView;
import manage.message.MessageHandlerManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Job 27: Container's pages, side menu and tab changes. */
public class ContainerTest extends AppTestCase {
    /**
     * Filled in call order across all pages of one test: "+id" when a page appears and "-id" when
     * it disappears.
     */
    private final List<String> shown = new ArrayList<>();

    /**
     * Each page goes into both views and content, and the order of ids becomes the page index
     * order. The configuration is loaded before the Container is built.
     */
    private Container container(String... ids) {
        loadConfiguration();
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        Container c = new Container(a);
        a.setContentView(c);
        for (String id : ids) {
            ContentView v = new ContentView(a) {
                @Override
                public void didAppear() {
                    shown.add("+" + id_view);
                }

                @Override
                public void didDisappear() {
                    shown.add("-" + id_view);
                }
            };
            v.id_view = id;
            c.views.add(v);
            c.content.addView(v);
        }
        // The orientation message is sent only after every page is added, and run(100) follows it.
        // After that, the first test finds the pages laid out one device height apart.
        MessageHandlerManager.sharedManager().sendMessage("orientationChange", 1, null);
        run(100);
        return c;
    }

    /** Draws the view once, which moves a running smooth scroll on as a frame would. */
    private static int scrollY(Container c) {
        // Bitmap.createBitmap throws on zero width or height, so the Container must already be
        // laid out with a real size before this is called.
        c.draw(new Canvas(Bitmap.createBitmap(c.getWidth(), c.getHeight(), Bitmap.Config.ARGB_8888)));
        return c.contentScrollable.getScrollY();
    }

    private static boolean selected(Container c, int tab) {
        // Tab buttons are the children of the menu's first child, indexed like the pages.
        return ((ViewGroup) c.menu.getChildAt(0)).getChildAt(tab).isSelected();
    }

    @Test
    public void pagesMenuAndTabChanges() {
        Container c = container("home", "kiosk", "about");
        int h = c.getDeviceHeight();
        // With three pages and device height h, content is 3h tall and the third page's top margin
        // is 2h, so page i starts at i*h.
        assertEquals(3 * h, c.content.getLayoutParams().height);
        assertEquals(2 * h, ((ViewGroup.MarginLayoutParams) c.views.get(2).getLayoutParams()).topMargin);
        assertEquals(h, c.views.get(2).getTop() - c.views.get(1).getTop());

        // On a phone the content layer is the last child, drawn above the menu; the tablet test
        // expects the menu there instead.
        assertEquals(c.getChildCount() - 1, c.indexOfChild(c.contentLayer));
        MessageHandlerManager.sharedManager().sendMessage("showMenu", null, null);
        run(400);
        // After showMenu and 400 ms the layer has slid 65 units and the shadow is visible; a click
        // on the shadow hides it at once, and the slide back ends at 0.
        assertEquals(65, c.contentLayer.getTranslationX(), 0.5);
        assertEquals(View.VISIBLE, c.contentShadow.getVisibility());
        c.contentShadow.performClick();
        assertEquals(View.GONE, c.contentShadow.getVisibility());
        run(400);
        assertEquals(0, c.contentLayer.getTranslationX(), 0.5);

        // "KIOSK" reaches the page whose id is "kiosk", so the lookup ignores case. The old page
        // disappears before the new one appears, and the scroll ends at 1*h.
        c.changeTabId("KIOSK");
        run(600);
        assertEquals(1, c.currentPage);
        assertEquals(List.of("-home", "+kiosk"), shown);
        assertTrue(selected(c, 1) && !selected(c, 0));
        assertEquals(h, scrollY(c));

        c.changeTab(2);
        run(600);
        assertEquals(2, c.currentPage);
        assertEquals(2 * h, scrollY(c));
    }

    @Test
    public void menuOpenClosesOnTabChangeAndFirstTabMessage() {
        Container c = container("home", "kiosk");
        // A tab click while the menu is open both changes the page and closes the menu, which
        // hides the shadow.
        c.showMenu(true);
        ((ViewGroup) c.menu.getChildAt(0)).getChildAt(1).performClick();
        run(600);
        assertEquals(1, c.currentPage);
        assertEquals(View.GONE, c.contentShadow.getVisibility());

        // showFirstTab returns to page 0, logging kiosk's disappear before home's appear.
        MessageHandlerManager.sharedManager().sendMessage("showFirstTab", null, null);
        run(600);
        assertEquals(0, c.currentPage);
        assertEquals(List.of("-home", "+kiosk", "-kiosk", "+home"), shown);

        // refreshTabs matches "Kiosk" to the page with id "kiosk" regardless of case and sets the
        // url on that page alone; the other page keeps a null url.
        c.refreshTabs("Kiosk", "http://example.com/k");
        assertEquals("http://example.com/k", c.views.get(1).url);
        assertNull(c.views.get(0).url);
    }

    @Test
    public void loadKeepsOneWebView() {
        // No pages at all: load creates a webAppView, and loadAppTab replaces it, so content holds
        // exactly one child, a new WebAppView.
        Container c = container();
        c.load();
        WebAppView first = c.webAppView;
        c.loadAppTab("kiosk");
        assertEquals(1, c.content.getChildCount());
        assertTrue(c.content.getChildAt(0) instanceof WebAppView && c.content.getChildAt(0) != first);
    }

    @Test
    @Config(qualifiers = "sw600dp-w800dp-h1280dp-port-mdpi")
    public void tabletIgnoresMenuMessages() {
        Container c = container("home", "kiosk");
        c.changeTab(1);
        run(600);
        MessageHandlerManager.sharedManager().sendMessage("showMenu", null, null);
        MessageHandlerManager.sharedManager().sendMessage("showFirstTab", null, null);
        run(600);
        assertEquals(0, c.contentLayer.getTranslationX(), 0.5);
        assertEquals(1, c.currentPage);
        assertEquals(c.getChildCount() - 1, c.indexOfChild(c.menu));
    }
}
