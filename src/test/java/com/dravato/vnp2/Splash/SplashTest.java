/*
 * Puts a Splash into a Container on a bare activity and points it at the server's splash endpoint.
 * The query sets how many elements come back and whether one is broken, and the helper waits for
 * loaded. The tests then read the Splash's counters and its ImageAnimation child, which shows one
 * image and one label at a time. Orientation changes and the slideshow timer rebuild that child's
 * content. A reflective call to showNextImage starts a crossfade mid-test, to check that a turn
 * during it keeps the right pair. Each test cancels the animation timer, so it does not run on
 * into later tests.
 */
package com.dravato.vnp2.Splash;

import android.app.Activity;
import android.view.View;

import com.dravato.vnp2.AppTestCase;
import com.dravato.vnp2.menu.Container;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.lang.reflect.Method;
import java.util.ArrayList;

import manage.Utility;
import manage.downloadmanager.DownloadManager;
import manage.downloadmanager.UIUrlImage;
import manage.gui.LoaderView;
import manage.gui.UILabel;
import stubs.server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** Job 28: the splash fetches its elements, downloads the images and runs the slideshow. */
public class SplashTest extends AppTestCase {
    private Container container;

    /**
     * timer is passed straight to startLoadImages. The first test uses 0 and the second uses 1,
     * where it sees the images list replaced.
     */
    private Splash splash(String query, int timer) {
        loadConfiguration();
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        Utility.mainActivity = a;
        // Initialised only on the first call, since the ImageLoader singleton outlives each test.
        if (!ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(a));
        }
        container = new Container(a);
        a.setContentView(container);
        Splash s = new Splash(a);
        s.container = container;
        container.addView(s);
        s.url = StandInServer.start().baseUrl() + "splash?" + query;
        // Until startLoadImages runs, the Splash's first child is its loader.
        assertTrue(s.getChildAt(0) instanceof LoaderView);
        s.startLoadImages(timer);
        await(() -> s.loaded);
        return s;
    }

    /**
     * Counts the children of image_container that are instances of type, subclasses included.
     */
    private static int count(Splash s, Class<?> type) {
        int n = 0;
        for (View v : s.image_container.subviews()) {
            n += type.isInstance(v) ? 1 : 0;
        }
        return n;
    }

    @Test
    public void slideshowStartsAfterFourAndTapGoesToTabOne() throws Exception {
        Splash s = splash("count=6&broken=1", 0);
        // With six elements, one of them broken, the slideshow starts once four or five have
        // downloaded rather than after all of them.
        assertTrue(s.count_dwn >= 4 && s.count_dwn <= 5);
        assertEquals(6, s.total_images);
        for (View v : s.subviews()) {
            assertFalse(v instanceof LoaderView);
        }
        // The loader is gone, and only one image view is shown at a time.
        assertEquals(1, count(s, UIUrlImage.class));
        UIUrlImage image = (UIUrlImage) s.image_container.getChildAt(0);
        await(() -> image.image.getDrawable() != null);
        assertTrue(DownloadManager.getInstance().fileIsDownloaded(image.Url));
        assertEquals("Image 2", ((UILabel) s.image_container.getChildAt(1)).getText().toString());

        // Tapping the slideshow scrolls the container to page 1 once its animation time has
        // passed.
        s.image_container.performClick();
        run(600);
        assertEquals(1, container.contentScrollable.getCurrentPage());

        // Rebuilding for orientation 2 keeps one image and one label and moves the label on to
        // Image 3.
        s.changeOrientation(2);
        assertEquals(1, count(s, UIUrlImage.class));
        assertEquals(1, count(s, UILabel.class));
        assertEquals("Image 3", ((UILabel) s.image_container.getChildAt(1)).getText().toString());

        // A turn during a crossfade: the pair it shows stays once the crossfade's time is over.
        Method next = ImageAnimation.class.getDeclaredMethod("showNextImage");
        next.setAccessible(true);
        next.invoke(s.image_container);
        s.changeOrientation(1);
        // After the crossfade's time the view still holds one image, and the label reads Image 5.
        run(2000);
        assertEquals(1, count(s, UIUrlImage.class));
        assertEquals("Image 5", ((UILabel) s.image_container.getChildAt(1)).getText().toString());
        s.image_container.timer.cancel();
    }

    @Test
    public void fewImagesStartWhenAllArrivedAndTimerRefreshes() {
        Splash s = splash("count=2", 1);
        // With only two elements, the slideshow starts once both have downloaded.
        assertEquals(2, s.count_dwn);
        ArrayList first = s.image_container.images;
        int children = s.getChildCount();
        // The timer later replaces images with a new list. The slideshow stays second from last
        // and the child count is unchanged, so a refresh does not stack a second slideshow.
        await(() -> s.image_container.images != first);
        assertSame(s.image_container, s.getChildAt(children - 2));
        assertEquals(children, s.getChildCount());
        assertEquals(1, count(s, UIUrlImage.class));
        s.image_container.timer.cancel();
    }
}
