package manage.server;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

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
        DownloadManager.getInstance().pushDownload("api-" + id, url, request, NetworkChangeReceiver.isOnline);
    }

    /**
     * The delegate's pending calls are dropped and it is not called back.
     */
    public void removeRequest(APIInterface delegate) {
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

    private static HashMap read(String path) {
        String json = new String(Utility.readContentFile(path), StandardCharsets.UTF_8);
        try {
            HashMap response = GsonWrapper.get().fromJson(json, HashMap.class);
            if (response != null) {
                response.replaceAll((k, v) -> ordered(v));
            }
            return response;
        } catch (Exception e) {
            Utility.Log("NOT JSON " + path + " " + e);
            return null;
        }
    }

    /**
     * Nested objects become LinkedHashMaps (Gson's own map class is not one), as the reader casts them.
     */
    private static Object ordered(Object value) {
        if (value instanceof Map) {
            LinkedHashMap<Object, Object> map = new LinkedHashMap<>();
            ((Map<?, ?>) value).forEach((k, v) -> map.put(k, ordered(v)));
            return map;
        }
        if (value instanceof List) {
            ArrayList<Object> list = new ArrayList<>();
            ((List<?>) value).forEach(v -> list.add(ordered(v)));
            return list;
        }
        return value;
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
                if (!requests.remove(this)) {
                    return;
                }
            }
            delegate.apiCallBack(url, id, response);
        }

        @Override
        public void downloadManagerCompleted(String dwnId, String dwnUrl, String path) {
            answer(read(path));
        }

        @Override
        public void downloadManagerProgress(String dwnId, String dwnUrl, int progress) {
        }

        /**
         * A failed refresh falls back on the kept file, if any.
         */
        @Override
        public void downloadManagerError(String dwnId, String dwnUrl, String error) {
            Utility.Log("API ERROR " + url + " " + error);
            DownloadManager manager = DownloadManager.getInstance();
            answer(manager.fileIsDownloaded(url) ? read(manager.getFilePath(url)) : null);
        }
    }
}
