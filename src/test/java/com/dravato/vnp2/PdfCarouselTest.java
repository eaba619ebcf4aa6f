/*
 * Builds a PdfCarousel by hand on a bare activity, with three thumbnail URLs from the local server
 * and the sizes "100" and "140". Its reader view is swapped for a MuPDFReaderView subclass that
 * only records the index it is told to show. The test waits until all three ImageHolder children
 * exist and each has a bitmap, then taps the third. The thumbnail is labelled "3" but the recorded
 * index is 2, so labels count from 1 and page indices from 0.
 */
package com.dravato.vnp2;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;

import com.artifex.mupdfdemo.MuPDFReaderView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

import manage.Utility;
import stubs.server.StandInServer;

import static org.junit.Assert.assertEquals;

/** Job 25: the reader's strip of page thumbnails loads each image and jumps to a tapped page. */
public class PdfCarouselTest extends AppTestCase {

    @Test
    public void showsThumbnailsAndJumpsToATappedPage() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Utility.mainActivity = activity;
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(app));
        String thumbs = StandInServer.start().baseUrl() + "editions/1/thumbs/";
        PdfCarousel carousel = new PdfCarousel(activity, new ArrayList<>(List.of(thumbs + "1.png", thumbs + "2.png",
                thumbs + "3.png")), "100", "140");
        // A one-element array, so the anonymous subclass can write the index. -1 means no jump
        // happened.
        int[] shown = {-1};
        carousel.pdfReaderView = new MuPDFReaderView(activity) {
            @Override
            public void setDisplayedViewIndex(int index) {
                shown[0] = index;
            }
        };
        activity.setContentView(carousel);
        // Both conditions are needed: the holders can exist before their images have downloaded.
        await(() -> carousel.mPreview.getChildCount() == 3 && loaded(carousel));
        PdfCarousel.ImageHolder third = (PdfCarousel.ImageHolder) carousel.mPreview.getChildAt(2);
        assertEquals("3", third.label.getText().toString());
        assertEquals(thumbs + "3.png", third.image.Url);
        third.performClick();
        assertEquals(2, shown[0]);
    }

    /**
     * True only when every holder's image view has a BitmapDrawable with a bitmap. A null drawable
     * means that image has not arrived yet.
     */
    private static boolean loaded(PdfCarousel carousel) {
        for (int i = 0; i < carousel.mPreview.getChildCount(); i++) {
            BitmapDrawable d = (BitmapDrawable) ((PdfCarousel.ImageHolder) carousel.mPreview.getChildAt(i)).image.image.getDrawable();
            if (d == null || d.getBitmap() == null) {
                return false;
            }
        }
        return true;
    }
}
