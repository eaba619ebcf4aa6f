/*
 * Drives PdfDownloader with a PdfManager subclass that records each progress percent and each
 * page's path, so the test sees exactly what the reader would be told. A page asked for on its own
 * is later counted as already kept when the whole list is downloaded. A second downloader, built
 * while the shared DownloadManager is paused and released before it resumes, has none of its pages
 * delivered or downloaded.
 */
package com.dravato.vnp2;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import manage.downloadmanager.DownloadManager;
import stubs.server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

/** Job 23: the reader's pages through the download queue, with kept pages counted at once. */
public class PdfDownloaderTest extends AppTestCase {
    private final List<Integer> progress = new ArrayList<>();
    /**
     * Keyed by page index in a TreeMap, so paths.get(i) lines up with pages.get(i). loadedPdfPath
     * fails if a page is reported twice.
     */
    private final Map<Integer, String> paths = new TreeMap<>();

    @Test
    public void downloadsPagesWithProgress() {
        DownloadManager manager = DownloadManager.getInstance();
        ArrayList<String> pages = pages("1");
        // The reader's page view asks for its page before the whole edition is asked for: counted once.
        PdfDownloader downloader = new PdfDownloader(reader());
        downloader.downloadPage(pages.get(1), "1");
        await(() -> paths.size() == 1);
        paths.clear();
        downloader.downloadPages(pages);
        // Right after downloadPages, one of the three pages is already kept, so progress reads 1/3
        // = 33 percent before any wait. It reaches 66 and 100 as the other two arrive.
        assertEquals(List.of(33), progress);
        await(() -> paths.size() == 3);
        assertEquals(List.of(33, 66, 100), progress);
        for (int i = 0; i < 3; i++) {
            // Each reported path is the place where the DownloadManager keeps that URL.
            assertEquals(manager.getFilePath(pages.get(i)), paths.get(i));
        }
        // Pausing the shared manager holds the second downloader's requests in the queue until
        // release has run.
        manager.activePause(true);
        PdfDownloader released = new PdfDownloader(reader());
        released.downloadPages(pages("2"));
        released.release();
        manager.activePause(false);
        // After the manager resumes, only the first edition's three paths exist, and the first
        // page of edition 2 was never fetched.
        run(500);
        assertEquals(3, paths.size());
        assertFalse(manager.fileIsDownloaded(pages("2").get(0)));
    }

    private PdfManager reader() {
        return new PdfManager(app) {
            @Override
            public void refreshProgress(int percent) {
                progress.add(percent);
            }

            @Override
            public void loadedPdfPath(int page, String path) {
                assertNull(paths.put(page, path));
            }
        };
    }

    private static ArrayList<String> pages(String edition) {
        String base = StandInServer.start().baseUrl() + "editions/" + edition + "/pages/";
        return new ArrayList<>(Arrays.asList(base + "1.pdf", base + "2.pdf", base + "3.pdf"));
    }
}
