/*
 * Covers local storage: Versioning settings, the CacheData JSON and text caches, and Database
 * queries, transactions, schema upgrades and the separate download database. CacheData writes may
 * finish after the call returns, so reads that follow a write wait with await. downgrade rewrites
 * the live database to look like an older schema, closes it and nulls Database's static db field
 * by reflection. The next getInstance then reopens the database and runs the upgrade.
 */
package manage;

import android.database.sqlite.SQLiteDatabase;

import com.dravato.vnp2.AppTestCase;
import com.dravato.vnp2.managePageFavorites;

import org.junit.Test;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 21: the database, settings and JSON caches. */
public class StorageTest extends AppTestCase {

    @Test
    public void settingsCachesAndQueries() {
        Versioning v = Versioning.getIstance();
        // A missing key reads as the empty string through the static get, while getValue returns
        // the default it is given.
        assertEquals("", Versioning.get("colour"));
        assertEquals("none", v.getValue("colour", "none"));
        v.setValue("colour", "1E5AA8");
        // The second set overwrites the first, and getColorValue reads the hex with full alpha, so
        // "FF0000" gives 0xFFFF0000.
        v.setValue("colour", "FF0000");
        assertEquals(0xFFFF0000, v.getColorValue("colour"));
        v.remove("colour");
        assertEquals("", Versioning.get("colour"));
        CacheData cache = CacheData.getSharedInstance();
        cache.saveJsonWithData(Map.of("name", "Ann", "n", 2), "user");
        await(() -> cache.getSavedJsonData("user") != null);
        Map user = (Map) cache.getSavedJsonData("user");
        assertEquals("Ann", user.get("name"));
        // The integer 2 reads back as the Double 2.0, so whole numbers lose their int type through
        // the cache.
        assertEquals(2.0, user.get("n"));
        Database db = Database.getInstance();
        // After remove the row is gone, and get_value returns "" when a query finds no row.
        assertEquals("", db.get_value("SELECT VER_VALUE FROM versioning WHERE VER_ID = 'colour'"));
        v.setValue("a", "b");
        assertEquals("b", db.get_value("SELECT VER_VALUE FROM versioning WHERE VER_ID = 'a'"));
    }

    /** Leaves the app's database as an older version did: 1 without page favourites, 2 without deleted columns. */
    private void downgrade(int version) throws Exception {
        SQLiteDatabase db = Database.getInstance().getConnection();
        Versioning.getIstance().setValue("colour", "1E5AA8");
        // The page column gets the version number, so each round leaves the row ('1', version)
        // that the upgrade test later looks for.
        db.execSQL("INSERT INTO edition_page_favorites (hash, page) VALUES ('1', ?)", new Object[]{version});
        // Three queue rows with stato 0, 1 and 2; after the upgrade only 'd', the stato 2 row,
        // remains.
        db.execSQL("INSERT INTO download_queue (url_remoto, stato) VALUES ('q', 0), ('r', 1), ('d', 2)");
        // Version 1 loses both the deleted columns and the two tables, version 2 loses only the
        // columns, and version 5 keeps the schema and changes only the number.
        if (version < 3) {
            db.execSQL("ALTER TABLE favorites DROP COLUMN deleted");
            db.execSQL("ALTER TABLE edition_page_favorites DROP COLUMN deleted");
        }
        if (version < 2) {
            db.execSQL("DROP TABLE edition_page_favorites");
            db.execSQL("DROP TABLE editions");
        }
        db.setVersion(version);
        Database.getInstance().close();
        // Clearing the static field makes the next getInstance open a new connection on the
        // downgraded file.
        Field instance = Database.class.getDeclaredField("db");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    public void upgradesFromEachOlderVersionAtStartKeepingTheRows() throws Exception {
        for (int version : new int[]{1, 2, 5}) {
            downgrade(version);
            // Launching the app runs the upgrade, and the activity queued to start next is
            // discarded.
            shadowOf(launch(null)).clearNextStartedActivities();
            Database db = Database.getInstance();
            assertEquals(6, db.getConnection().getVersion());
            assertEquals("1E5AA8", Versioning.get("colour"));
            int page = version;
            // At version 1 the page-favourites table was dropped with its row, so the row is
            // checked only from version 2 upward.
            await(() -> page < 2 || managePageFavorites.getSharedInstance().exists("1", page));
            assertTrue(db.get_value("SELECT sql FROM sqlite_master WHERE name = 'favorites'").contains("deleted"));
            assertEquals("d", db.get_value("SELECT group_concat(url_remoto) FROM download_queue"));
            // Emptied so the next round's three inserted rows start from a clean queue.
            db.mysql_query("DELETE FROM download_queue");
        }
    }

    @Test
    public void downloadDatabaseIsAFileOfItsOwn() {
        // The download instance uses its own file ending in download.sql, so its rows never show
        // up in the main database.
        Database downloads = Database.createDownloadInstance(app);
        assertSame(downloads, Database.getDownloadInstance());
        assertTrue(downloads.getConnection().getPath().endsWith("download.sql"));
        downloads.mysql_query("INSERT INTO download_queue (url_remoto, stato) VALUES ('kept', 2)");
        assertEquals("kept", downloads.get_value("SELECT url_remoto FROM download_queue"));
        assertEquals("", Database.getInstance().get_value("SELECT url_remoto FROM download_queue"));
    }

    @Test
    public void transactionsNeverNest() {
        Database db = Database.getInstance();
        // An end without a begin must not fail. A second begin does not nest, so one end commits
        // both inserts and leaves no open transaction.
        db.endTransaction();
        db.beginTransaction();
        db.mysql_query("INSERT INTO versioning (VER_ID, VER_VALUE) VALUES ('x', '1')");
        db.beginTransaction();
        db.mysql_query("INSERT INTO versioning (VER_ID, VER_VALUE) VALUES ('y', '2')");
        db.endTransaction();
        assertFalse(db.getConnection().inTransaction());
        assertEquals("1,2", db.get_value("SELECT group_concat(VER_VALUE) FROM versioning WHERE VER_ID IN ('x', 'y')"));
    }

    @Test
    public void domCacheIsKeptApart() {
        CacheData cache = CacheData.getSharedInstance();
        // "dom" saved with false goes under cache_ws_doms as calls-dom.json, and cleanCache keeps
        // it while it clears "notes".
        cache.saveJsonWithData(Map.of("k", "page"), "dom", false);
        cache.saveData("raw text", "notes");
        assertTrue(new File(Utility.getFilePath(app) + "cache_ws_doms", "calls-dom.json").exists());
        assertEquals("raw text", cache.getSavedData("notes"));
        // Saving null JSON under a name leaves the text already saved there unchanged.
        cache.saveJsonWithData(null, "notes");
        assertEquals("raw text", cache.getSavedData("notes"));
        cache.cleanCache();
        await(() -> cache.getSavedData("notes").isEmpty());
        assertEquals("", cache.getSavedData("notes"));
        assertNull(cache.getSavedJsonDataMap("notes"));
        assertEquals("page", cache.getSavedJsonDataMap("dom").get("k"));
    }

    @Test
    public void jsonIsWrittenBesideTheCaller() {
        CacheData cache = CacheData.getSharedInstance();
        Map<String, String> held = Collections.synchronizedMap(new HashMap<>(Map.of("k", "v")));
        // This thread holds the synchronized map's lock, and the file is still absent when
        // saveJsonWithData returns. So the write runs on another thread that waits for the lock
        // and finishes only after this block ends.
        synchronized (held) {
            cache.saveJsonWithData(held, "held");
            assertNull(cache.getSavedJsonData("held"));
        }
        await(() -> cache.getSavedJsonData("held") != null);
        assertEquals("v", ((Map) cache.getSavedJsonData("held")).get("k"));
    }
}
