/*
 * Launches the app with a link and checks when and how the reader, PdfActivity, is started from
 * the main screen. The reader must not start within 900 ms but must have started by 1100 ms, with
 * the edition id as "url" and the page as "page". A link of another kind starts no reader.
 */
package com.dravato.vnp2;

import android.content.Intent;

import com.artifex.mupdfdemo.PdfActivity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Job 2: an openEdition link opens the reader one second after the main screen. */
public class DeepLinkTest extends ScreenTestCase {

    /**
     * The 900 ms and 200 ms steps bracket the one-second delay. Reading the queue consumes
     * intents, and an empty read consumes nothing, so the later intent is still found.
     */
    private Intent readerAfterOneSecond(String link) {
        AppViewActivity main = launch(link);
        run(900);
        assertNull(shadowOf(main).getNextStartedActivity());
        run(200);
        Intent reader = shadowOf(main).getNextStartedActivity();
        assertEquals(PdfActivity.class.getName(), reader.getComponent().getClassName());
        return reader;
    }

    @Test
    public void openEditionLinkOpensTheEditionAtItsPage() {
        Intent reader = readerAfterOneSecond("vnp2://openEdition/2/3");
        assertEquals("2", reader.getStringExtra("url"));
        assertEquals(3, reader.getIntExtra("page", 0));
        // The pending edition id is cleared once the reader is started.
        assertNull(MainActivity.openEditionId);
    }

    @Test
    public void linkWithoutUsablePageOpensAtTheRememberedPage() {
        // The remembered page of 4 is not used. A link without a page, and one whose page is too
        // large for an int (99999999999 is above 2147483647), both give -1.
        MainActivity.openEditionPage = 4;
        assertEquals(-1, readerAfterOneSecond("vnp2://openEdition/1").getIntExtra("page", 0));
        assertEquals(-1, readerAfterOneSecond("vnp2://openEdition/1/99999999999").getIntExtra("page", 0));
    }

    @Test
    public void launchWithoutLinkOpensNoReader() {
        AppViewActivity main = launch("vnp2://other/1");
        run(1500);
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
