package manage;

import android.database.sqlite.SQLiteDatabase;

import com.dravato.vnp2.AppTestCase;

import org.junit.Test;

import java.io.File;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Job 21: the database, settings and JSON caches. */
public class StorageTest extends AppTestCase {

    @Test
    public void settingsCachesAndQueries() {
        Versioning v = Versioning.getIstance();
        assertEquals("", Versioning.get("colour"));
        assertEquals("none", v.getValue("colour", "none"));
        v.setValue("colour", "1E5AA8");
        v.setValue("colour", "FF0000");
        assertEquals(0xFFFF0000, v.getColorValue("colour"));
        v.remove("colour");
        assertEquals("", Versioning.get("colour"));
        CacheData cache = CacheData.getSharedInstance();
        cache.saveJsonWithData(Map.of("name", "Ann", "n", 2), "user");
        Map user = (Map) cache.getSavedJsonData("user");
        assertEquals("Ann", user.get("name"));
        assertEquals(2.0, user.get("n"));
        Database db = Database.getInstance();
        assertEquals("", db.get_value("SELECT VER_VALUE FROM versioning WHERE VER_ID = 'colour'"));
        v.setValue("a", "b");
        assertEquals("b", db.get_value("SELECT VER_VALUE FROM versioning WHERE VER_ID = 'a'"));
    }

    @Test
    public void upgradeFromVersionTwoAndPurge() {
        Database.getInstance().close();
        app.deleteDatabase("db.sql");
        File file = app.getDatabasePath("db.sql");
        file.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        old.execSQL("CREATE TABLE download_queue (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,url_locale CHAR(64),url_remoto CHAR(128),stato INTEGER DEFAULT 0,priority INTEGER,dwnType CHAR(128))");
        old.execSQL("CREATE TABLE favorites (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, hash CHAR(32),info TEXT,grouped CHAR(64),edition CHAR(64), synched INTEGER DEFAULT 0)");
        old.execSQL("CREATE TABLE edition_page_favorites (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, hash CHAR(32), page INTEGER,edition_name CHAR(32),edition_title CHAR(32), edition_link CHAR(255), image CHAR(255),added TIMESTAMP DEFAULT CURRENT_TIMESTAMP NOT NULL, synched INTEGER DEFAULT 0)");
        old.execSQL("INSERT INTO edition_page_favorites (hash, page) VALUES ('1', 2)");
        old.execSQL("INSERT INTO download_queue (url_remoto, stato) VALUES ('q', 0), ('r', 1), ('d', 2)");
        old.setVersion(2);
        old.close();
        Database db = Database.newConnection(app);
        assertEquals("0", db.get_value("SELECT deleted FROM edition_page_favorites WHERE hash = '1'"));
        assertTrue(db.get_value("SELECT sql FROM sqlite_master WHERE name = 'favorites'").contains("deleted"));
        assertEquals("d", db.get_value("SELECT group_concat(url_remoto) FROM download_queue"));
        assertEquals(6, db.getConnection().getVersion());
        db.close();
    }

    @Test
    public void transactionsNeverNest() {
        Database db = Database.getInstance();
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
        cache.saveJsonWithData(Map.of("k", "page"), "dom", false);
        cache.saveData("raw text", "notes");
        assertTrue(new File(Utility.getFilePath(app) + "cache_ws_doms", "calls-dom.json").exists());
        assertEquals("raw text", cache.getSavedData("notes"));
        cache.saveJsonWithData(null, "notes");
        assertEquals("raw text", cache.getSavedData("notes"));
        cache.cleanCache();
        assertEquals("", cache.getSavedData("notes"));
        assertNull(cache.getSavedJsonDataMap("notes"));
        assertEquals("page", cache.getSavedJsonDataMap("dom").get("k"));
    }
}
