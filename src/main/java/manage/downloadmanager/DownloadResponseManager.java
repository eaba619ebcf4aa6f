/*
 * Callback contract for DownloadManager downloads: each call carries the caller's id and url, and
 * reports a finished file path, a progress percent or an error text.
 */
package manage.downloadmanager;

/**
 * Receives the outcome of a download pushed to {@link DownloadManager}, on the main looper, under
 * the id given with it.
 */
public interface DownloadResponseManager {

    /**
     * The file of url is kept at path.
     */
    void downloadManagerCompleted(String id, String url, String path);

    /**
     * Percent of url received so far.
     */
    void downloadManagerProgress(String id, String url, int progress);

    void downloadManagerError(String id, String url, String error);
}
