/*
 * Runs the launcher against the server with a user created there. It waits for the user's data,
 * then checks the downloaded home app, the splash image and the stored last_update. Finally it
 * checks that the main screen opened on the home tab and loaded its local index page. A token the
 * server does not know logs the user out and leaves no user data.
 */
package com.dravato.vnp2;

import android.webkit.WebView;

import org.junit.Test;

import manage.Resources;
import manage.UserData;
import manage.Versioning;
import stubs.server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 1: the launcher's splash loads everything and opens the main screen. */
public class StartTest extends AppTestCase {

    @Test
    public void splashLoadsEverythingThenOpensTheMainScreen() {
        loadConfiguration();
        UserData.saveApiToken(StandInServer.createUser("Ann Lee", 0));
        AppViewActivity main = launch(null);
        await(() -> UserData.get() != null);
        assertEquals("Ann Lee", UserData.get().get("name"));
        assertTrue(Resources.shared.getApp("home").isDirectory());
        assertTrue(Resources.shared.exitsImage("splashscreen"));
        assertEquals("1", Versioning.get("last_update"));
        assertEquals("home", main.currentTab);
        // The last loaded URL comes from Robolectric's shadow. The assertTrue message below prints
        // that URL if the check fails.
        String loaded = shadowOf((WebView) main.webAppView.getWeb().web).getLastLoadedUrl();
        assertNotNull(loaded);
        assertTrue(loaded, loaded.endsWith("apps/home/index.html"));
    }

    @Test
    public void aUserTheServerRefusesIsLoggedOut() {
        loadConfiguration();
        UserData.saveApiToken("unknown");
        // launch then runs on a new shared Configuration, not on the one that loadConfiguration
        // filled.
        Configuration.shared = new Configuration();
        launch(null);
        await(() -> !UserData.isLogged());
        assertNull(UserData.get());
    }
}
