/*
 * pushDownload takes one of three paths under the manager's lock: answer from a kept file, join a
 * Download already waiting or running for the URL, or record a new download_queue row and queue
 * it. next moves queued downloads into started and onto the executor while fewer than MAX_RUNNING
 * run and pausing is off. Each worker fetches synchronously, moves the body into place, updates
 * its row, marks the Download done, posts the answers and calls next to fill the freed slot.
 * queue, started, running, paused and listener lists change only while the manager's monitor is
 * held.
 */
package manage.downloadmanager;

import android.content.ContentValues;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import manage.Database;
import manage.Utility;
import manage.connection.NSURLConnection;
import manage.connection.NSURLConnectionReceiver;

import org.apache.commons.io.FileUtils;

/**
 * Downloads files by URL and keeps them in the "downloads" folder of the app, each named from a
 * hash of its URL. Pushed downloads wait in a queue and run two at a time on a background
 * executor; each is recorded in the download_queue table (stato 0 queued, 1 running, 2 done).
 * Delegates are answered on the main looper, once per pushed id.
 */
public class DownloadManager {
    /**
     * Also sizes the thread pool, so every running download has its own thread.
     */
    private static final int MAX_RUNNING = 2;
    private static DownloadManager instance;

    private final File folder;
    private final Database database;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService executor = Executors.newFixedThreadPool(MAX_RUNNING, r -> {
        Thread t = new Thread(r, "DownloadManager");
        // Daemon threads do not keep the process from exiting.
        t.setDaemon(true);
        return t;
    });
    // Downloads waiting for a free slot, in push order.
    private final ArrayList<Download> queue = new ArrayList<>();
    // Downloads taken from the queue whose delegates have not been answered yet.
    private final ArrayList<Download> started = new ArrayList<>();
    /**
     * Downloads handed to the executor and not yet finished; raised in next and lowered by the
     * worker, both under the lock.
     */
    private int running = 0;
    private boolean paused = false;

    /**
     * The same delegate may be listed several times under different ids, and each entry gets its
     * own answer.
     */
    private static class Listener {
        final String id;
        final DownloadResponseManager delegate;

        Listener(String id, DownloadResponseManager delegate) {
            this.id = id;
            this.delegate = delegate;
        }
    }

    private static class Download {
        final String url;
        final ArrayList<Listener> listeners = new ArrayList<>();
        /**
         * Stays -1 for answers from a kept file, which have no row, and when the insert fails;
         * updates and deletes for -1 match nothing.
         */
        long rowId = -1;
        // Set once the outcome is known: path on success, error otherwise.
        boolean done = false;
        // True when the file came from the network rather than from the folder.
        boolean fetched = false;
        String path;
        String error;

        Download(String url) {
            this.url = url;
        }
    }

    /**
     * Only the first call creates the manager; it also opens the database, which purges the
     * unfinished rows of an earlier run.
     */
    public static synchronized DownloadManager createInstance(Context ctx) {
        if (instance == null) {
            // Later calls return the first instance and ignore their context.
            instance = new DownloadManager(ctx.getApplicationContext());
        }
        return instance;
    }

    public static DownloadManager getInstance() {
        // Null until createInstance has run.
        return instance;
    }

    private DownloadManager(Context ctx) {
        database = Database.createInstance(ctx);
        folder = new File(Utility.getFilePath(ctx) + "downloads");
        folder.mkdirs();
    }

    public void pushDownload(String id, String url, DownloadResponseManager delegate) {
        pushDownload(id, url, delegate, false);
    }

    /**
     * A file already kept is answered at once (posted to the main looper) unless force asks to
     * download it again. A URL already waiting or running is downloaded once for all its
     * delegates.
     */
    public void pushDownload(String id, String url, DownloadResponseManager delegate, boolean force) {
        Listener listener = new Listener(id, delegate);
        synchronized (this) {
            // Existence alone counts, so any file already at the hashed name is treated as
            // complete. The kept answer goes into started so removeDelegate can still detach it
            // before the posted answer runs.
            if (!force && fileIsDownloaded(url)) {
                Download kept = new Download(url);
                kept.listeners.add(listener);
                kept.done = true;
                kept.path = fileFor(url).getAbsolutePath();
                started.add(kept);
                deliver(kept);
                return;
            }
            // A forced push for a URL already waiting or running joins it instead of starting a
            // second download.
            Download pending = findPending(url);
            if (pending != null) {
                pending.listeners.add(listener);
                // Asked again while waiting: it goes first, so the page shown now is not kept
                // behind the others.
                if (queue.remove(pending)) {
                    // With queue [A, B, C], a new push for C makes it [C, A, B]; a running
                    // download is not in queue, so remove returns false and nothing moves.
                    queue.add(0, pending);
                }
                return;
            }
            Download download = new Download(url);
            download.listeners.add(listener);
            ContentValues values = new ContentValues();
            values.put("url_locale", fileFor(url).getAbsolutePath());
            values.put("url_remoto", url);
            values.put("stato", 0);
            values.put("priority", 0);
            // insert returns -1 on failure, and the download still runs without a row.
            download.rowId = database.getConnection().insert("download_queue", null, values);
            queue.add(download);
        }
        // Called after the lock is released; next takes it again itself.
        next();
    }

    public boolean fileIsDownloaded(String url) {
        return fileFor(url).exists();
    }

    /**
     * The path of the kept file, or "" when there is none.
     */
    public String getFilePath(String url) {
        File file = fileFor(url);
        return file.exists() ? file.getAbsolutePath() : "";
    }

    public void deleteFile(String url) {
        fileFor(url).delete();
        // Only finished rows go, so a queued or running download for the URL keeps its row and
        // writes the file again when it succeeds.
        database.getConnection().delete("download_queue", "url_remoto = ? AND stato = 2", new String[]{url});
    }

    /**
     * The delegate hears nothing more; queued downloads left without delegates are dropped.
     */
    public synchronized void removeDelegate(DownloadResponseManager delegate) {
        for (Download download : started) {
            // Downloads already running keep going without delegates and still keep their file.
            download.listeners.removeIf(l -> l.delegate == delegate);
        }
        Iterator<Download> it = queue.iterator();
        while (it.hasNext()) {
            Download download = it.next();
            download.listeners.removeIf(l -> l.delegate == delegate);
            if (download.listeners.isEmpty()) {
                it.remove();
                deleteRow(download);
            }
        }
    }

    /**
     * Drops every download still waiting in the queue; running ones finish.
     */
    public synchronized void cleanDownloadList() {
        for (Download download : queue) {
            deleteRow(download);
        }
        // The delegates of these downloads never receive an answer.
        queue.clear();
    }

    /**
     * While paused, queued downloads wait; running ones finish.
     */
    public void activePause(boolean pause) {
        synchronized (this) {
            paused = pause;
        }
        if (!pause) {
            // Resuming starts queued downloads straight away instead of waiting for a running one
            // to end.
            next();
        }
    }

    private Download findPending(String url) {
        for (Download download : queue) {
            if (download.url.equals(url)) {
                return download;
            }
        }
        for (Download download : started) {
            // Finished downloads are skipped, so a push after a failure starts a fresh download.
            if (!download.done && download.url.equals(url)) {
                return download;
            }
        }
        return null;
    }

    private synchronized void next() {
        // With three queued and none running, two start and the third waits until a worker calls
        // next.
        while (!paused && running < MAX_RUNNING && !queue.isEmpty()) {
            final Download download = queue.remove(0);
            running++;
            started.add(download);
            executor.execute(() -> download(download));
        }
    }

    /**
     * Runs on the executor. The body goes to a temporary file that then replaces the kept one, so
     * a failed download leaves the earlier file in place.
     */
    private void download(final Download download) {
        setState(download, 1);
        // One-element arrays let the anonymous receiver hand its results back to this method.
        final byte[][] body = new byte[1][];
        final String[] error = new String[1];
        NSURLConnection connection = new NSURLConnection(download.url, new NSURLConnectionReceiver() {
            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess(byte[] data) {
                body[0] = data;
            }

            @Override
            public void onFailure(int statusCode, String message) {
                error[0] = statusCode + " " + message;
            }

            @Override
            public void onFinish() {
            }
        }, NSURLConnection.RequestType.GET, null, false);
        // Runs the request on this thread.
        connection.startDownload();

        File file = fileFor(download.url);
        if (body[0] != null) {
            // The temporary file sits in the same folder with ".part" added, so the move only
            // renames it.
            File part = new File(folder, file.getName() + ".part");
            try {
                FileUtils.writeByteArrayToFile(part, body[0]);
                // REPLACE_EXISTING lets a forced download overwrite the kept file.
                Files.move(part.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                download.path = file.getAbsolutePath();
                download.fetched = true;
            } catch (IOException e) {
                part.delete();
                error[0] = e.toString();
            }
        }
        // path is set only after a successful move, so it decides between success and failure.
        if (download.path != null) {
            setState(download, 2);
            // One done row per URL.
            database.getConnection().delete("download_queue", "url_remoto = ? AND id <> ?",
                    new String[]{download.url, String.valueOf(download.rowId)});
        } else {
            // When the request reported neither a body nor an error, "no answer" is the error
            // text.
            download.error = error[0] != null ? error[0] : "no answer";
            deleteRow(download);
        }
        synchronized (this) {
            running--;
            // From here findPending skips this download, so a new push starts afresh or is
            // answered from the file.
            download.done = true;
        }
        deliver(download);
        // Fills the slot this download just freed.
        next();
    }

    /**
     * Answers, on the main looper, the delegates still attached when the answer runs.
     */
    private void deliver(final Download download) {
        mainHandler.post(() -> {
            ArrayList<Listener> listeners;
            synchronized (DownloadManager.this) {
                // A copy is walked so delegates may call back into the manager, such as
                // removeDelegate or pushDownload, without changing the list being iterated.
                listeners = new ArrayList<>(download.listeners);
            }
            for (Listener listener : listeners) {
                synchronized (DownloadManager.this) {
                    // An earlier delegate's callback may have removed this one.
                    if (!download.listeners.contains(listener)) {
                        continue;
                    }
                }
                if (download.path != null) {
                    if (download.fetched) {
                        // Progress 100 precedes completion only for files fetched from the
                        // network; kept-file answers go straight to completed.
                        listener.delegate.downloadManagerProgress(listener.id, download.url, 100);
                    }
                    listener.delegate.downloadManagerCompleted(listener.id, download.url, download.path);
                } else {
                    listener.delegate.downloadManagerError(listener.id, download.url, download.error);
                }
            }
            synchronized (DownloadManager.this) {
                // Removed only after every delegate was answered, so removeDelegate can reach its
                // listeners until then.
                started.remove(download);
            }
        });
    }

    private void setState(Download download, int state) {
        ContentValues values = new ContentValues();
        values.put("stato", state);
        database.getConnection().update("download_queue", values, "id = ?", new String[]{String.valueOf(download.rowId)});
    }

    private void deleteRow(Download download) {
        database.getConnection().delete("download_queue", "id = ?", new String[]{String.valueOf(download.rowId)});
    }

    private File fileFor(String url) {
        return new File(folder, hash(url));
    }

    private static String hash(String url) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(url.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // %02x prints each byte as two lowercase hex digits, with a negative byte such as
                // -1 shown as "ff", so the name is always 32 characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // MD5 is always available
            throw new IllegalStateException(e);
        }
    }
}
