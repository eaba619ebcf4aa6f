/*
 * Fetches a document's page files through the DownloadManager singleton and reports two things to
 * a PdfManager: the overall percentage, and each finished page's local path by page index. The
 * page index travels as the download id string and is parsed back in downloadManagerCompleted.
 * filesDownloaded holds the URLs already counted, so each page counts once toward progress.
 * release drops the manager and unregisters this delegate.
 */
package com.dravato.vnp2;

import java.util.ArrayList;

import manage.downloadmanager.DownloadManager;
import manage.downloadmanager.DownloadResponseManager;

public class PdfDownloader implements DownloadResponseManager {
    PdfManager manager;
    //cache data
    ArrayList filesDownloaded = new ArrayList();
    /**
     * Page count from the last downloadPages call, used as the divisor for the percentage.
     */
    int all_pages = 0;

    public PdfDownloader(PdfManager mng) {
        this.manager = mng;
    }

    //downloading pdf manager

    public void downloadPages(ArrayList<String> pages) {
        int n = 0;
        all_pages = pages.size();

        // Pages already on disk count toward progress at once, unless already counted, but are still
        // pushed, so the manager still receives their path through the completion callback.
        for (String url : pages) {
            if (DownloadManager.getInstance().fileIsDownloaded(url) && !filesDownloaded.contains(url)) {
                filesDownloaded.add(url);
            }
            this.downloadPage(url, String.valueOf(n));
            n++;
        }
        this.refreshProgress();
    }

    private void refreshProgress() {
        if (filesDownloaded != null && filesDownloaded.size() > 0 && all_pages > 0) {
            // Example: 3 of 8 pages gives 37.5, which the cast turns into 37. Nothing is reported
            // while no page has been counted.
            this.manager.refreshProgress((int) (((float) filesDownloaded.size() / (float) all_pages) * (float) 100));
        }
    }

    public void downloadPage(String url, String id) {

        DownloadManager.getInstance().pushDownload(id, url, this);
    }

    public void downloadManagerCompleted(String id, String url, String path) {
        if (!this.filesDownloaded.contains(url)) {
            this.filesDownloaded.add(url);
            this.refreshProgress();
        }
        // The id is the page's position in the list passed to downloadPages, so a non-numeric id
        // would make parseInt throw.
        this.manager.loadedPdfPath(Integer.parseInt(id), path);

    }

    public void downloadManagerProgress(String id, String url, int progress) {

    }

    public void downloadManagerError(String id, String url, String error) {

    }

    /**
     * Clears the manager reference, then asks DownloadManager to clear its download list and
     * remove this delegate.
     */
    public void release() {
        this.manager = null;
        DownloadManager.getInstance().cleanDownloadList();
        DownloadManager.getInstance().removeDelegate(this);
    }
}
