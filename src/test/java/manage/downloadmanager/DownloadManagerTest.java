/*
 * Tests the DownloadManager singleton. It checks the queue of downloads keyed by URL, progress,
 * completion and error reports to each delegate, pausing, delegate removal and list clearing. It
 * also checks the files kept on disk with their rows in download_queue. states joins the stato
 * values stored for a URL, so "2" means one row in state 2 and "" means no row.
 */
package manage.downloadmanager;

import android.database.Cursor;

import com.dravato.vnp2.AppTestCase;

import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import manage.Database;
import manage.Utility;
import manage.connection.NSURLConnection;
import stubs.server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job 23: the download queue, its delegates and the kept files. */
public class DownloadManagerTest extends AppTestCase {
    private final String base = StandInServer.start().baseUrl();
    private DownloadManager manager;

    @Before
    public void manager() {
        manager = DownloadManager.getInstance();
    }

    @Test
    public void answersEveryDelegateAndKeepsTheFile() {
        String url = base + "editions/1/thumbs/1.png";
        Events d1 = new Events(), d2 = new Events();
        // Two pushes for the same URL with different ids: each delegate hears progress 100 and
        // done with its own id and the same path, and only one row is kept.
        manager.pushDownload("a", url, d1);
        manager.pushDownload("b", url, d2);
        await(() -> d1.size() == 2 && d2.size() == 2);
        String path = manager.getFilePath(url);
        assertEquals(List.of("progress a 100", "done a " + path), d1);
        assertEquals(List.of("progress b 100", "done b " + path), d2);
        // The saved file decodes as a bitmap 140 pixels high.
        assertEquals(140, Utility.getBitmap(new File(path)).getHeight());
        assertEquals("2", states(url));
        // For a file already downloaded, a new push reports only done, without progress.
        manager.pushDownload("c", url, d1);
        await(() -> d1.size() == 3);
        assertEquals("done c " + path, d1.get(2));
        // deleteFile removes both the file and its row, after which getFilePath returns "".
        manager.deleteFile(url);
        assertFalse(manager.fileIsDownloaded(url));
        assertEquals("", manager.getFilePath(url));
        assertEquals("", states(url));
    }

    @Test
    public void pausesDropsAndDetaches() {
        String[] urls = {base + "editions/1/pages/1.pdf", base + "editions/1/pages/2.pdf", base + "editions/1/pages/3.pdf"};
        Events d1 = new Events(), d2 = new Events();
        // While paused nothing is delivered. d2 is removed before the pause ends, so it hears
        // nothing and its file is never fetched.
        manager.activePause(true);
        manager.pushDownload("1", urls[0], d1);
        manager.pushDownload("2", urls[1], d2);
        manager.removeDelegate(d2);
        run(500);
        assertTrue(d1.isEmpty());
        manager.activePause(false);
        await(() -> d1.size() == 2);
        run(300);
        assertTrue(d2.isEmpty());
        assertFalse(manager.fileIsDownloaded(urls[1]));
        manager.activePause(true);
        manager.pushDownload("3", urls[2], d1);
        // Clearing the list while paused drops the third URL: d1 stays at two events, and no file
        // or row remains.
        manager.cleanDownloadList();
        manager.activePause(false);
        run(500);
        assertEquals(2, d1.size());
        assertFalse(manager.fileIsDownloaded(urls[2]));
        assertEquals("", states(urls[2]));
    }

    @Test
    public void failuresKeepTheEarlierFile() throws Exception {
        Events d = new Events();
        // A 404 gives a single error event and no file.
        manager.pushDownload("gone", base + "editions/1/pages/9.pdf", d);
        await(() -> d.size() == 1);
        assertTrue(d.get(0), d.get(0).startsWith("error gone 404"));
        assertFalse(manager.fileIsDownloaded(base + "editions/1/pages/9.pdf"));
        String me = base + "me";
        NSURLConnection.headers.put("Authorization", "Bearer " + StandInServer.createUser("Ann", 0));
        // With a valid token, "me" downloads and reports progress and done. The forced push
        // without a token then fails with 401, and the earlier file still holds the profile.
        manager.pushDownload("me", me, d);
        await(() -> d.size() == 3);
        NSURLConnection.headers.remove("Authorization");
        manager.pushDownload("again", me, d, true);
        await(() -> d.size() == 4);
        assertTrue(d.get(3), d.get(3).startsWith("error again 401"));
        assertTrue(Files.readString(new File(manager.getFilePath(me)).toPath()).contains("Ann"));
    }

    private static String states(String url) {
        StringBuilder b = new StringBuilder();
        // The cursor is closed by try-with-resources even if reading fails.
        try (Cursor c = Database.getInstance().getConnection().rawQuery("SELECT stato FROM download_queue WHERE url_remoto = ?", new String[]{url})) {
            while (c.moveToNext()) {
                b.append(c.getInt(0));
            }
        }
        return b.toString();
    }

    /** Records what a delegate hears. */
    static class Events extends ArrayList<String> implements DownloadResponseManager {
        public void downloadManagerCompleted(String id, String url, String path) {
            add("done " + id + " " + path);
        }

        public void downloadManagerProgress(String id, String url, int progress) {
            add("progress " + id + " " + progress);
        }

        public void downloadManagerError(String id, String url, String error) {
            add("error " + id + " " + error);
        }
    }
}
