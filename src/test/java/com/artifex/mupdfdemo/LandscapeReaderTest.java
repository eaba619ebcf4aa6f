/*
 * Runs the reader on a landscape screen, where the cover stands alone and later pages are paired,
 * so view indices and page indices differ. For a three-page edition, view 0 is page 0 and view 1
 * holds pages 1 and 2. The tests check that controls, favourites and pages asked from outside map
 * correctly between the two. Switching the qualifiers between port and land, followed by a
 * configuration change, must lay the adapter out again while keeping the reader on the same pages.
 */
package com.artifex.mupdfdemo;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import com.dravato.vnp2.DoubleProgress;
import com.dravato.vnp2.PdfCarousel;
import com.dravato.vnp2.PdfManager;
import com.dravato.vnp2.managePageFavorites;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.Test;
import org.lucasr.twowayview.TwoWayView;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.List;

import manage.Utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 13: in landscape the reader shows the cover alone, then spreads of two pages; rotating lays them anew. */
@Config(qualifiers = "w640dp-h360dp-land-mdpi")
public class LandscapeReaderTest extends ReaderTestCase {

    @Test
    public void showsSpreadsFavoritesBothPagesAndRelaysOnRotation() {
        PdfActivity.open("1", 1);
        // The activity is built from the intent that open asked the main activity to start, so the
        // controller can later deliver configuration changes to it.
        ActivityController<PdfActivity> c = Robolectric.buildActivity(PdfActivity.class,
                shadowOf(Utility.mainActivity).getNextStartedActivity()).setup();
        PdfManager m = c.get().pdfManager;
        await(() -> m.pdfReader != null && find(m, DoubleProgress.class).getProgress() == 100);
        // Three pages make two views in landscape, and page 1 sits in view 1.
        assertEquals(2, m.pdfAdapter.getCount());
        assertEquals(1, m.pdfReader.getCurrentIndex());
        run(50);
        List<MuPDFPageAdapter.PageView> pages = all(m.pdfAdapter.getView(1, null, m.pdfReader), MuPDFPageAdapter.PageView.class);
        assertEquals(2, pages.size());
        assertEquals(1, pages.get(0).index);
        assertEquals(2, pages.get(1).index);
        assertTrue(pages.get(0).getWidth() > 0);
        // The two pages of a spread touch: the right page starts where the left one ends.
        assertEquals(pages.get(0).getRight(), pages.get(1).getLeft());
        for (MuPDFPageAdapter.PageView p : pages) {
            assertNotNull(find(p, ImageView.class).getDrawable());
        }
        ((View) field(m, "button_favorite")).performClick();
        // Marking a spread as a favourite marks both of its pages.
        assertTrue(managePageFavorites.getSharedInstance().exists("1", 1));
        assertTrue(managePageFavorites.getSharedInstance().exists("1", 2));
        assertEquals(2, managePageFavorites.getSharedInstance().getFavorites().size());
        RuntimeEnvironment.setQualifiers("+port");
        c.configurationChange();
        // Back in portrait each page is its own view, so view 1 is page 1 again.
        assertEquals(3, m.pdfAdapter.getCount());
        assertEquals(1, m.pdfReader.getCurrentIndex());
        // Page 2 is shown in portrait, so turning to landscape must show its spread, view 1, whose
        // second page is 2.
        m.pdfReader.setDisplayedViewIndex(2);
        RuntimeEnvironment.setQualifiers("+land");
        c.configurationChange();
        assertEquals(1, m.pdfReader.getCurrentIndex());
        assertEquals(2, all(m.pdfAdapter.getView(1, null, m.pdfReader), MuPDFPageAdapter.PageView.class).get(1).index);
    }

    @Test
    public void controlsActOnThePagesOfTheViewShown() {
        // Edition 3 has six pages, as its six thumbnails show, so the spreads are 0, 1 and 2, 3
        // and 4, and 5; opening page 3 shows view 2.
        PdfActivity a = reader("3", 3);
        PdfManager m = a.pdfManager;
        // Multimedia stays hidden for this spread.
        assertEquals(View.GONE, ((View) field(m, "button_multimedia")).getVisibility());
        ((View) field(m, "button_fluid")).performClick();
        run(50);
        // Fluid uses the later page of the shown spread, 5 counted from one, while share below
        // uses the earlier one, 4.
        assertTrue(shadowOf(a).getNextStartedActivity().getStringExtra("url").endsWith("edition=3&page=5"));
        FirebaseAnalytics.loggedEvents.clear();
        ((View) field(m, "button_share")).performClick();
        assertEquals("4", FirebaseAnalytics.loggedEvents.get(0).params.getString("page"));
        Intent share = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("edition=3&page=4"));
        ((View) field(m, "button_pages")).performClick();
        TwoWayView strip = find(find(m, PdfCarousel.class), TwoWayView.class);
        await(() -> strip.getChildCount() == 6);
        // The last thumbnail, page 5, lies in the spread at view 3.
        strip.getChildAt(5).performClick();
        assertEquals(3, m.pdfReader.getCurrentIndex());
        m.pdfReader.setDisplayedViewIndex(0);
        ((View) field(m, "button_favorite")).performClick();
        // The cover view holds page 0 alone, so only page 0 becomes a favourite.
        assertTrue(managePageFavorites.getSharedInstance().exists("3", 0));
        assertFalse(managePageFavorites.getSharedInstance().exists("3", 1));
    }

    @Test
    public void pagesAskedFromOutsideShowTheirSpreadAndAreRememberedAsPages() {
        PdfActivity a = reader("3", 3);
        assertEquals(2, a.pdfManager.pdfReader.getCurrentIndex());
        // Asking for page 2 of the edition already shown jumps to its spread, view 1.
        PdfActivity.open("3", 2);
        assertEquals(1, a.pdfManager.pdfReader.getCurrentIndex());
        a.pdfManager.pdfReader.setDisplayedViewIndex(2);
        a.finish();
        RuntimeEnvironment.setQualifiers("+port");
        // View 2 was left showing; it is remembered as page 3, so a portrait reader opened without
        // a page shows view 3.
        assertEquals(3, reader("3", -1).pdfManager.pdfReader.getCurrentIndex());
    }
}
