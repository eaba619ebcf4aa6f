package com.artifex.mupdfdemo;

import android.view.View;
import android.widget.ImageView;

import com.dravato.vnp2.DoubleProgress;
import com.dravato.vnp2.PdfManager;
import com.dravato.vnp2.managePageFavorites;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.List;

import manage.Utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 13: in landscape the reader shows the cover alone, then spreads of two pages; rotating lays them anew. */
@Config(qualifiers = "w640dp-h360dp-land-mdpi")
public class LandscapeReaderTest extends ReaderTestCase {

    @Test
    public void showsSpreadsFavoritesBothPagesAndRelaysOnRotation() {
        PdfActivity.open("1", 1);
        ActivityController<PdfActivity> c = Robolectric.buildActivity(PdfActivity.class,
                shadowOf(Utility.mainActivity).getNextStartedActivity()).setup();
        PdfManager m = c.get().pdfManager;
        await(() -> m.pdfReader != null && find(m, DoubleProgress.class).getProgress() == 100);
        assertEquals(2, m.pdfAdapter.getCount());
        assertEquals(1, m.pdfReader.getCurrentIndex());
        run(50);
        List<MuPDFPageAdapter.PageView> pages = all(m.pdfAdapter.getView(1, null, m.pdfReader), MuPDFPageAdapter.PageView.class);
        assertEquals(2, pages.size());
        assertEquals(1, pages.get(0).index);
        assertEquals(2, pages.get(1).index);
        assertTrue(pages.get(0).getWidth() > 0);
        assertEquals(pages.get(0).getRight(), pages.get(1).getLeft());
        for (MuPDFPageAdapter.PageView p : pages) {
            assertNotNull(find(p, ImageView.class).getDrawable());
        }
        ((View) field(m, "button_favorite")).performClick();
        assertTrue(managePageFavorites.getSharedInstance().exists("1", 1));
        assertTrue(managePageFavorites.getSharedInstance().exists("1", 2));
        assertEquals(2, managePageFavorites.getSharedInstance().getFavorites().size());
        RuntimeEnvironment.setQualifiers("+port");
        c.configurationChange();
        assertEquals(3, m.pdfAdapter.getCount());
        assertEquals(1, m.pdfReader.getCurrentIndex());
        m.pdfReader.setDisplayedViewIndex(2);
        RuntimeEnvironment.setQualifiers("+land");
        c.configurationChange();
        assertEquals(1, m.pdfReader.getCurrentIndex());
        assertEquals(2, all(m.pdfAdapter.getView(1, null, m.pdfReader), MuPDFPageAdapter.PageView.class).get(1).index);
    }
}
