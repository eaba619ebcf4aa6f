package com.dravato.vnp2;

import android.webkit.WebView;

import org.junit.Test;

import manage.Resources;
import manage.Versioning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 1: the launcher's splash loads everything and opens the main screen. */
public class StartTest extends AppTestCase {

    @Test
    public void splashLoadsEverythingThenOpensTheMainScreen() {
        AppViewActivity main = launch(null);
        assertTrue(Resources.shared.getApp("home").isDirectory());
        assertTrue(Resources.shared.exitsImage("splashscreen"));
        assertEquals("1", Versioning.get("last_update"));
        assertEquals("home", main.currentTab);
        String loaded = shadowOf((WebView) main.webAppView.getWeb().web).getLastLoadedUrl();
        assertNotNull(loaded);
        assertTrue(loaded, loaded.endsWith("apps/home/index.html"));
    }
}
