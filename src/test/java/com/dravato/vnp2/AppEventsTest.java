/*
 * Checks AppEvents against the FirebaseAnalytics test class, whose static loggedEvents and userId
 * the tests read and reset. Events before start are dropped, and start takes the saved user's
 * externalId as the user id. A page change is held rather than sent; the next change or
 * sendPrevious sends it with the time it was held, and a held page is sent only once.
 */
package com.dravato.vnp2;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.analytics.FirebaseAnalytics.LoggedEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.lang.reflect.Field;
import java.util.Map;

import manage.UserData;
import manage.connection.NSURLConnection;

import static com.google.firebase.analytics.FirebaseAnalytics.loggedEvents;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Job 19: analytics events, held page changes and screen views. */
public class AppEventsTest extends AppTestCase {

    /**
     * loggedEvents and userId are static and outlive a test, so each test starts with no events
     * and no user.
     */
    @Before
    public void clearEvents() {
        loggedEvents.clear();
        FirebaseAnalytics.userId = null;
    }

    /**
     * Removes the Authorization header so that a token saved by one test does not reach the next.
     */
    @After
    public void dropToken() {
        NSURLConnection.headers.remove("Authorization");
    }

    /**
     * Builds a page change's parameters, with the page number stored as a string.
     */
    private static Bundle page(int n) {
        Bundle b = new Bundle();
        b.putString("page", String.valueOf(n));
        return b;
    }

    /**
     * Returns the most recent event. It throws if nothing was logged.
     */
    private static LoggedEvent last() {
        return loggedEvents.get(loggedEvents.size() - 1);
    }

    @Test
    public void eventsAfterStartWithUserAndDurations() {
        AppEvents events = AppEvents.getSharedInstance();
        UserData.saveApiToken("t");
        UserData.save(Map.of("id", "7", "externalId", "ext-7"));
        // Waits until the saved user can be read back before any event depends on it.
        await(() -> UserData.get() != null);
        events.action("open_edition", new Bundle());
        events.action("change_page_edition", page(1));
        events.sendPrevious();
        events.screenView("Home", "AppViewActivity");
        // Nothing sent before start is logged, including the held page and the screen view.
        assertTrue(loggedEvents.isEmpty());
        events.start(app);
        assertEquals("ext-7", FirebaseAnalytics.userId);
        events.action("open_edition", new Bundle());
        assertEquals("ext-7", last().params.getString("user_id"));
        events.action("change_page_edition", page(1));
        // The first page change is only held, so the count stays at the single open_edition event.
        assertEquals(1, loggedEvents.size());
        run(300);
        events.action("change_page_edition", page(2));
        // The second change sends page 1, now with the time it was held: at least the 300 ms run,
        // and well under a minute.
        assertEquals("1", last().params.getString("page"));
        long duration = last().params.getLong("duration");
        assertTrue("duration " + duration, duration >= 300 && duration < 60000);
        // A screen view is sent at once and leaves held page 2 untouched; sendPrevious then sends
        // page 2.
        events.screenView("Home", "AppViewActivity");
        assertEquals(FirebaseAnalytics.Event.SCREEN_VIEW, last().name);
        assertEquals("Home", last().params.getString(FirebaseAnalytics.Param.SCREEN_NAME));
        assertEquals("AppViewActivity", last().params.getString(FirebaseAnalytics.Param.SCREEN_CLASS));
        events.sendPrevious();
        assertEquals("2", last().params.getString("page"));
        assertEquals("change_page_edition", last().name);
    }

    @Test
    public void durationIsCappedAndSentOnce() throws Exception {
        AppEvents events = AppEvents.getSharedInstance();
        events.start(app);
        assertNull(FirebaseAnalytics.userId);
        events.action("change_page_edition", page(3));
        // Moves the held page's start 250 seconds into the past through the private field
        // previous_timestamp.
        Field since = AppEvents.class.getDeclaredField("previous_timestamp");
        since.setAccessible(true);
        since.setLong(events, System.currentTimeMillis() - 250000);
        events.sendPrevious();
        events.sendPrevious();
        // Only one event appears even though sendPrevious ran twice. Its duration is capped at
        // 180000 ms instead of the 250000 that passed, and with no saved user it carries no
        // user_id.
        assertEquals(1, loggedEvents.size());
        assertEquals(180000, last().params.getLong("duration"));
        assertNull(last().params.getString("user_id"));
    }
}
