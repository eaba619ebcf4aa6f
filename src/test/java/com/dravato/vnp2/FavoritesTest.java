/*
 * Tests managePageFavorites, which keeps favourites as local rows keyed by edition hash and page
 * and marks rows that must be sent or deleted. A sync pushes those pending rows and then replaces
 * the local rows with the server's list. Tests that sync call loadConfiguration first so the
 * favourites routes are known.
 */
package com.dravato.vnp2;

import org.junit.Test;

import java.util.HashMap;
import java.util.Map;

import manage.Versioning;
import manage.network.NetworkChangeReceiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job 17: favourite pages kept in the local table and synchronised with the server. */
public class FavoritesTest extends AppTestCase {

    /**
     * Scans getFavorites for the row of a page, comparing against the page as a string. Returns
     * null when no row matches.
     */
    private static String idOf(int page) {
        for (Object o : managePageFavorites.getSharedInstance().getFavorites()) {
            if (((Map) o).get("page").equals(String.valueOf(page))) {
                return (String) ((Map) o).get("id");
            }
        }
        return null;
    }

    @Test
    public void syncSendsPendingThenTakesTheServerList() {
        loadConfiguration();
        managePageFavorites f = managePageFavorites.getSharedInstance();
        f.add("1", 2, "Daily News", "Edition 1", "img", "link");
        f.add("2", 0, "Daily News", "Edition 2", "img", "link");
        // Newly added rows stay pending until a sync.
        assertEquals(2, f.toSync().size());
        assertTrue(syncFavorites());
        assertEquals(0, f.sendToServer().size());
        // After a successful sync, clean empties the local table, so the next sync can only refill
        // it from the server.
        f.clean();
        assertEquals(0, f.all().size());
        assertTrue(syncFavorites());
        assertEquals(2, f.getFavorites().size());
        assertTrue(f.exists("1", 2));
        assertTrue(f.exists("2", 0));
        Map fav = f.getFavorite(idOf(2));
        assertEquals("Edition 1", fav.get("edition_title"));
        // The image comes back as the thumbnail one above the page: page 2 gives thumbs/3.png.
        assertTrue((String) fav.get("image"), ((String) fav.get("image")).endsWith("/editions/1/thumbs/3.png"));
    }

    @Test
    public void softRemovalReachesTheServerForcedDoesNot() {
        loadConfiguration();
        managePageFavorites f = managePageFavorites.getSharedInstance();
        f.add("1", 0, "Daily News", "Edition 1", "img", "link");
        f.add("1", 1, "Daily News", "Edition 1", "img", "link");
        f.add("1", 2, "Daily News", "Edition 1", "img", "link");
        assertTrue(syncFavorites());
        f.remove(idOf(0));
        f.remove(idOf(1), true);
        f.removeFromEdition("1", 2);
        // A plain remove and removeFromEdition hide their rows but keep them as deletions to send.
        // remove with true drops the row without telling the server, so the sync brings page 1
        // back.
        assertEquals(0, f.getFavorites().size());
        assertEquals(2, f.sendToServer().size());
        assertTrue(syncFavorites());
        assertFalse(f.exists("1", 0));
        assertTrue(f.exists("1", 1));
        assertFalse(f.exists("1", 2));
    }

    @Test
    public void localRowsAndOfflineSync() {
        managePageFavorites f = managePageFavorites.getSharedInstance();
        f.add("7", 4, "Daily News", "Edition 7", "img", "link");
        // A second add for the same hash and page adds no row, so there are two rows, and
        // numbering starts at "1".
        f.add("7", 4, "Other", "Other", "img2", "link2");
        f.add("7", 5, "Daily News", "Edition 7", "img", "link");
        assertEquals(2, f.all().size());
        assertEquals("1", idOf(4));
        f.removeFromEdition("7", 4);
        assertFalse(f.exists("7", 4));
        assertEquals(1, f.toDelete().size());
        // Adding a removed page again cancels its pending deletion.
        f.add("7", 4, "Daily News", "Edition 7", "img", "link");
        assertTrue(f.exists("7", 4));
        assertEquals(2, f.getFavorites().size());
        assertEquals(0, f.toDelete().size());
        assertEquals(2, f.toSync().size());
        assertEquals(2, f.sendToServer().size());
        Map row = f.getFavorite("1");
        assertEquals("7", row.get("hash"));
        assertEquals("4", row.get("page"));
        assertEquals("Daily News", row.get("edition_name"));
        // An unknown id gives an empty map rather than null.
        assertEquals(new HashMap<>(), f.getFavorite("99"));
        NetworkChangeReceiver.isOnline = false;
        // Offline, the sync reports false and both rows remain pending.
        assertFalse(syncFavorites());
        assertEquals(2, f.toSync().size());
        f.clean();
        f.add("8", 0, "Daily News", "Edition 8", "img", "link");
        // After clean, ids start again at "1".
        assertEquals("1", idOf(0));
    }

    @Test
    public void failedPushOrListKeepsTheLocalRows() {
        loadConfiguration();
        managePageFavorites f = managePageFavorites.getSharedInstance();
        f.add("1", 2, "Daily News", "Edition 1", "img", "link");
        String key = "configuration_routing";
        String routing = Versioning.getIstance().getValue(key);
        // Each pass breaks exactly one route, first the push and then the list, by rewriting the
        // stored routing from its saved text. The closing quote stops "/favorites" from also
        // matching "/favorites/add". A failed sync must keep the local row.
        for (String route : new String[]{"/favorites/add\"", "/favorites\""}) {
            Versioning.getIstance().setValue(key, routing.replace(route, "/missing\""));
            Configuration.shared.loadConfiguration(c -> { }, true);
            assertFalse(syncFavorites());
            assertTrue(f.exists("1", 2));
        }
    }
}
