/*
 * Singleton that turns a URL call into a one-shot callback. engineCall records a Request in
 * requests and hands it to DownloadManager as the download delegate, under "api-" plus id, along
 * with the current online flag. The finished file is parsed as JSON and passed back, or null on
 * error. A request leaves requests once, by an answer or by removeRequest, so a delegate is called
 * at most once per call and never after removal.
 */
package manage.server;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;

import manage.Utility;
import manage.downloadmanager.DownloadManager;
import manage.downloadmanager.DownloadResponseManager;
import manage.network.NetworkChangeReceiver;

/**
 * JSON calls of the app. Each answer is fetched through DownloadManager, which keeps it as a file:
 * online the file is downloaded again, offline the kept one answers, so what was read once is
 * there without network. The answer reaches the delegate on the main looper as a HashMap, or null
 * when nothing came.
 */
public class API {
    /**
     * One ObjectMapper serves every read; Jackson allows one configured mapper to be shared across
     * threads.
     */
    private static final ObjectMapper mapper = new ObjectMapper();
    private static API sharedInstance;
    // Calls whose delegates are still waiting for their answer.
    private final ArrayList<Request> requests = new ArrayList<>();

    public interface APIInterface {
        /**
         * cmd is the URL called, id the one given to engineCall.
         */
        void apiCallBack(String cmd, String id, HashMap response);
    }

    public static synchronized API getSharedInstance() {
        if (sharedInstance == null) {
            sharedInstance = new API();
        }
        return sharedInstance;
    }

    public void engineCall(String url, APIInterface delegate, String id) {
        Request request = new Request(url, delegate, id);
        synchronized (requests) {
            requests.add(request);
        }
        // isOnline is read once, when the call is made.
        DownloadManager.getInstance().pushDownload("api-" + id, url, request, NetworkChangeReceiver.isOnline);
    }

    /**
     * The delegate's pending calls are dropped and it is not called back.
     */
    public void removeRequest(APIInterface delegate) {
        // Matches are collected under the lock and unregistered from DownloadManager after it, so
        // the lock is not held during those calls.
        ArrayList<Request> removed = new ArrayList<>();
        synchronized (requests) {
            for (Request request : requests) {
                if (request.delegate == delegate) {
                    removed.add(request);
                }
            }
            requests.removeAll(removed);
        }
        for (Request request : removed) {
            DownloadManager.getInstance().removeDelegate(request);
        }
    }

    /**
     * Nested objects come back as LinkedHashMap and lists as ArrayList, as the callers cast them.
     */
    private static HashMap read(String path) {
        String json = new String(Utility.readContentFile(path), StandardCharsets.UTF_8);
        try {
            // Any parse failure, including a top-level JSON array, is logged and gives null, the
            // same result as an error.
            return mapper.readValue(json, HashMap.class);
        } catch (Exception e) {
            Utility.Log("NOT JSON " + path + " " + e);
            return null;
        }
    }

    private class Request implements DownloadResponseManager {
        final String url;
        final APIInterface delegate;
        final String id;

        Request(String url, APIInterface delegate, String id) {
            this.url = url;
            this.delegate = delegate;
            this.id = id;
        }

        private void answer(HashMap response) {
            synchronized (requests) {
                // remove matches by identity, since Request does not override equals; a request
                // already answered or removed returns here without a callback.
                if (!requests.remove(this)) {
                    return;
                }
            }
            // The delegate is called outside the lock, so it can call engineCall or removeRequest
            // from inside its callback.
            delegate.apiCallBack(url, id, response);
        }

        @Override
        public void downloadManagerCompleted(String dwnId, String dwnUrl, String path) {
            answer(read(path));
        }

        /**
         * Progress is ignored; a Request answers only on completion or on error.
         */
        @Override
        public void downloadManagerProgress(String dwnId, String dwnUrl, int progress) {
        }

        /**
         * Online, a refused or failed call answers null, so that the caller sees no answer (a
         * refused user is logged out); offline, the kept file has answered already.
         */
        @Override
        public void downloadManagerError(String dwnId, String dwnUrl, String error) {
            Utility.Log("API ERROR " + url + " " + error);
            answer(null);
        }
    }
}
