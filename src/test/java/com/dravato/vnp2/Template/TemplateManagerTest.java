/*
 * Resets the TemplateManager singleton by reflection before each test, so nothing from an earlier
 * test carries over. Tests then feed refreshTemplate lists of maps, each holding an id, the URL of
 * a tar.gz on the server and a default flag. Unpacking happens in the background, so the tests
 * wait until each folder holds index.html and css/style.css. getTemplate must fall back on the
 * default folder for an unknown id or an id with path parts. A new list must clear old files, keep
 * one default row in the templates table, and write nothing outside the files directory for
 * "../evil".
 */
package com.dravato.vnp2.Template;

import android.database.Cursor;

import com.dravato.vnp2.AppTestCase;

import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;

import manage.Database;
import stubs.server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job 26: tar.gz templates, each unpacked into its folder, with one default. */
public class TemplateManagerTest extends AppTestCase {
    private TemplateManager manager;

    @Before
    public void freshManager() throws Exception {
        // Setting the private static instance to null makes getSharedInstance build a new manager.
        Field instance = TemplateManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        manager = TemplateManager.getSharedInstance();
    }

    @Test
    public void unpacksTemplatesAndFallsBackOnTheDefault() throws Exception {
        manager.refreshTemplate(list(template("news", "news", true), template("sport", "sport", false)));
        File news = new File(manager.templatePathDir("news"));
        await(() -> unpacked(news) && unpacked(new File(manager.templatePathDir("sport"))));
        assertTrue(Files.readString(new File(news, "index.html").toPath()).contains("<h1>News</h1>"));
        assertEquals(news.getPath(), manager.getTemplate("news").getPath());
        assertEquals(news.getPath(), manager.getTemplate("missing").getPath());
        // An id that climbs out of its folder is not followed. The default comes back even though
        // a sport folder exists.
        assertEquals(news.getPath(), manager.getTemplate("../sport").getPath());
    }

    @Test
    public void replacesOldFilesKeepsOneDefaultAndRefusesOutsideNames() throws Exception {
        manager.refreshTemplate(list(template("news", "news", true)));
        File news = new File(manager.templatePathDir("news"));
        await(() -> unpacked(news));
        File old = new File(news, "old.txt");
        assertTrue(old.createNewFile());
        // sport, news and "../evil" are sent together, with news no longer the default. sport must
        // end up as the one default.
        manager.refreshTemplate(list(template("sport", "sport", true), template("news", "news", false),
                template("../evil", "evil", true)));
        await(() -> !old.exists() && unpacked(news) && unpacked(new File(manager.templatePathDir("sport"))));
        // The extra wait lets any work on the refused entry finish before the test checks that it
        // left nothing behind.
        run(300);
        assertFalse(new File(app.getFilesDir(), "evil").exists());
        assertEquals(manager.templatePathDir("sport"), manager.getTemplate("missing").getPath());
        // Exactly one row may keep template_default set after the refresh.
        try (Cursor c = Database.getInstance().mysql_query("SELECT name FROM templates WHERE template_default=1")) {
            assertEquals(1, c.getCount());
        }
    }

    private static boolean unpacked(File dir) {
        return new File(dir, "index.html").isFile() && new File(dir, "css/style.css").isFile();
    }

    /**
     * A raw HashMap, in the form the manager takes. default is stored as a Boolean.
     */
    private static HashMap template(String id, String file, boolean isDefault) {
        HashMap t = new HashMap();
        t.put("id", id);
        t.put("url", StandInServer.start().baseUrl() + "templates/" + file + ".tar.gz");
        t.put("default", isDefault);
        return t;
    }

    private static ArrayList list(HashMap... templates) {
        ArrayList list = new ArrayList();
        for (HashMap t : templates) {
            list.add(t);
        }
        return list;
    }
}
