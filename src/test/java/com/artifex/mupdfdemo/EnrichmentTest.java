/*
 * Checks the overlays that edition data places over reader pages. It covers their position and
 * size as fractions of the page, their fill colour and icon by type, and what a tap on each
 * starts. PageOverlay.getCanvas builds a single overlay from a map shaped like overlay's output,
 * while taps go through the reader view with tap so that the reader's own touch handling routes
 * them. The last test feeds a later enrichment response into apiCallBack and checks that the open
 * reader is kept rather than rebuilt.
 */
package com.artifex.mupdfdemo;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageView;

import com.artifex.mupdfdemo.Canvas.PageOverlay;
import com.dravato.vnp2.PdfManager;
import com.dravato.vnp2.PopupContentView;
import com.dravato.vnp2.WebAppView;
import com.dravato.vnp2.WebViewActivity;

import org.junit.Test;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import manage.Utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 14: the page enrichments drawn over the reader and what their taps open. */
public class EnrichmentTest extends ReaderTestCase {

    /**
     * Reads a view's fill colour with its alpha masked off, so colours compare as 0xRRGGBB; a view
     * with no background gives 0.
     */
    static int colour(View v) {
        return v.getBackground() == null ? 0 : ((ColorDrawable) v.getBackground()).getColor() & 0xFFFFFF;
    }

    @Test
    public void overlaysArePlacedAndTheirTapsNavigate() {
        PdfActivity a = reader("1", 0);
        PdfManager m = a.pdfManager;
        View page = m.pdfAdapter.getView(0, null, m.pdfReader);
        List<PageOverlay> overlays = all(page, PageOverlay.class);
        assertEquals(3, overlays.size());
        // Positions are only laid out after the looper runs, so they are read after this.
        run(50);
        PageOverlay link = overlays.get(0);
        PageOverlay jump = overlays.get(1);
        PageOverlay article = overlays.get(2);
        float w = page.getWidth();
        float h = page.getHeight();
        assertTrue(w > 0);
        // Overlay data places the link at a fraction of the page, so on a page w wide its left
        // edge sits at 0.1 * w, within one pixel.
        assertEquals(0.1 * w, link.getLeft(), 1);
        assertEquals(0.3 * h, jump.getTop(), 1);
        assertEquals(0.8 * w, article.getWidth(), 1);
        assertEquals(0.2 * h, article.getHeight(), 1);
        // The fill is translucent, with an alpha of 102 out of 255.
        assertEquals(102, link.getBackground().getAlpha(), 1);
        assertEquals(0xD2691E, colour(link));
        assertEquals(0x2E8B57, colour(jump));
        assertEquals(0x1E5AA8, colour(article));
        ImageView icon = find(article, ImageView.class);
        assertNotNull(icon.getDrawable());
        // The article's icon sits against the overlay's right edge, while the link's icon sits at
        // its left.
        assertEquals(article.getWidth(), icon.getRight(), 1);
        assertEquals(0, find(link, ImageView.class).getLeft());

        // A web link starts the web view activity on the linked page.
        tap(m.pdfReader, link);
        Intent web = shadowOf(a).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertTrue(web.getStringExtra("url").endsWith("/page/link"));
        // An article opens in a popup web app that is given the article and edition ids; back
        // closes it so that the jump overlay can be tapped.
        tap(m.pdfReader, article);
        WebAppView app = find(find(m, PopupContentView.class), WebAppView.class);
        assertEquals("101", app.getWeb().initArgs.get("article"));
        assertEquals("1", app.getWeb().initArgs.get("edition"));
        a.onBackPressed();
        tap(m.pdfReader, jump);
        // The jump overlay moves the reader to index 2.
        assertEquals(2, m.pdfReader.getCurrentIndex());
    }

    /**
     * Builds a 10 by 10 overlay at the origin; a null type leaves the type key out altogether,
     * which gives an overlay with no type.
     */
    static HashMap<String, Object> overlay(String type, String action, Map<String, Object> data) {
        // Map.of is immutable, so it is copied into a HashMap before the puts.
        HashMap<String, Object> o = new HashMap<>(Map.of("x", 0, "y", 0, "width", 10, "height", 10, "data", data));
        if (type != null) {
            o.put("type", type);
        }
        o.put("action", action);
        return o;
    }

    @Test
    public void iconAndColourFollowTheTypeAndJumpsReachOtherEditions() {
        PdfActivity a = reader("1", 0);
        Map<String, Object> none = Map.of();
        assertEquals(0xC71585, colour(PageOverlay.getCanvas(a, a, overlay("foto", "web", none))));
        assertEquals(0xB22222, colour(PageOverlay.getCanvas(a, a, overlay("video", "web", none))));
        assertEquals(0x6B6B6B, colour(PageOverlay.getCanvas(a, a, overlay("file", "web", none))));
        // With no type, the article action alone gives the colour.
        assertEquals(0x1E5AA8, colour(PageOverlay.getCanvas(a, a, overlay(null, "article", none))));
        PageOverlay plain = PageOverlay.getCanvas(a, a, overlay("article", "web", none));
        // An article type with a web action gets neither a fill nor an icon, and an unknown type
        // gets no fill.
        assertNull(plain.getBackground());
        assertNull(find(plain, ImageView.class).getDrawable());
        assertEquals(0, colour(PageOverlay.getCanvas(a, a, overlay("unknown", "web", none))));

        // A jump to another edition closes this reader and opens that edition, and the page 1 in
        // the data arrives as index 0.
        PageOverlay.getCanvas(a, a, overlay("jumppage", "jumppage", Map.of("id", "2", "page", 1))).onClick();
        assertTrue(a.isFinishing());
        PdfActivity b = open(Utility.mainActivity, PdfActivity.class);
        assertEquals("2", b.getIntent().getStringExtra("url"));
        assertEquals(0, b.getIntent().getIntExtra("page", -1));
    }

    @Test
    public void laterEnrichmentsRelayTheSameReader() {
        PdfManager m = reader("1", 1).pdfManager;
        LinkedHashMap<String, ArrayList> media = new LinkedHashMap<>();
        media.put("2", new ArrayList<>(List.of(overlay("link", "web", Map.of()))));
        // The response comes after the reader opened at index 1, with its media keyed by the page
        // number "2".
        m.apiCallBack("", "enrichment", new HashMap<>(Map.of("pages", media)));
        run(50);
        // Handling it keeps the single reader view and its current index, and adds the one overlay
        // to the shown page.
        assertEquals(1, all(m, MuPDFReaderView.class).size());
        assertEquals(1, m.pdfReader.getCurrentIndex());
        assertEquals(1, all(m.pdfReader, PageOverlay.class).size());
    }
}
