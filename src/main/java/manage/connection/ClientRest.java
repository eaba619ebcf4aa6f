/*
 * Wraps NSURLConnection for two kinds of call: request builds a form-encoded query or body and
 * answers with text, status and error, while createRequest GETs raw bytes for an
 * InterfaceClientHttp delegate. Both receivers ignore start and finish and post their single
 * outcome through the shared handler, so callbacks arrive on the chosen looper rather than on the
 * connection's thread. The singleton holds that handler.
 */
package manage.connection;

import android.os.Handler;
import android.os.Looper;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import manage.InterfaceClientHttp;

/**
 * Runs REST calls on {@link NSURLConnection} and hands the answers back on one looper (the main
 * looper unless setLooper chooses another).
 */
public class ClientRest {
    private static ClientRest instance;
    /**
     * volatile so a looper set on one thread is seen by the threads that post answers.
     */
    private volatile Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Receives the answer of {@link ClientRest#request}: the body as text (the error body when the
     * call failed), the status code, and the error text or null on success.
     */
    public interface InterfaceFunctionHttp {
        void ready(String data, Integer statusCode, String error);
    }

    public static synchronized ClientRest getInstance() {
        if (instance == null) {
            instance = new ClientRest();
        }
        return instance;
    }

    /**
     * Every later callback is delivered on this looper.
     */
    public void setLooper(Looper looper) {
        // Answers already posted still run on the earlier looper.
        handler = new Handler(looper);
    }

    private void deliver(Runnable r) {
        handler.post(r);
    }

    /**
     * The params are form-encoded: appended to the URL as its query for GET, sent as the body for
     * the other methods. A successful answer carries status 200, since NSURLConnection reports no
     * code on success.
     */
    public static void request(String url, HashMap<String, String> params, NSURLConnection.RequestType type, final InterfaceFunctionHttp cb) {
        final ClientRest client = getInstance();
        String query = formEncode(params);
        String body = null;
        if (type == NSURLConnection.RequestType.GET) {
            if (query.length() > 0) {
                // For a URL "list?page=2" and params {q: "a b"} the GET goes to
                // "list?page=2&q=a+b".
                url = url + (url.contains("?") ? "&" : "?") + query;
            }
        } else {
            // Other methods always get a body string, empty when params are null or empty.
            body = query;
        }
        new NSURLConnection(url, new NSURLConnectionReceiver() {
            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess(byte[] data) {
                // The body is decoded as UTF-8 whatever charset the server declared.
                final String text = new String(data, StandardCharsets.UTF_8);
                client.deliver(() -> cb.ready(text, HttpURLConnection.HTTP_OK, null));
            }

            @Override
            public void onFailure(final int statusCode, final String error) {
                // The error text is passed both as the data and as the error, so callers tell
                // failure apart by error being non-null.
                client.deliver(() -> cb.ready(error, statusCode, error));
            }

            @Override
            public void onFinish() {
            }
        }, type, body, true);
    }

    /**
     * GETs the raw bytes of url (with query appended when not empty) and reports them to the
     * delegate under idCall.
     */
    public void createRequest(final InterfaceClientHttp delegate, String url, final String idCall, String query) {
        if (query != null && query.length() > 0) {
            url = url + (url.contains("?") ? "&" : "?") + query;
        }
        new NSURLConnection(url, new NSURLConnectionReceiver() {
            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess(final byte[] data) {
                deliver(() -> {
                    // A single progress call carrying the full length comes right before the data,
                    // since the bytes arrive all at once.
                    delegate.clientAsyncDataProgress(idCall, data.length);
                    delegate.clientAsyncDataReady(idCall, data);
                });
            }

            @Override
            public void onFailure(final int statusCode, final String error) {
                deliver(() -> delegate.clientAsyncDataError(idCall, error, statusCode));
            }

            @Override
            public void onFinish() {
            }
        }, NSURLConnection.RequestType.GET, null, true);
    }

    private static String formEncode(HashMap<String, String> params) {
        StringBuilder query = new StringBuilder();
        // Null params give an empty string, so no query is added.
        if (params == null) {
            return "";
        }
        try {
            // HashMap order is not defined, so parameter order in the string can vary.
            for (Map.Entry<String, String> param : params.entrySet()) {
                if (query.length() > 0) {
                    query.append('&');
                }
                query.append(URLEncoder.encode(param.getKey(), "UTF-8"));
                query.append('=');
                // A null value is sent as an empty one, giving "key=".
                query.append(URLEncoder.encode(param.getValue() == null ? "" : param.getValue(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always available
        }
        return query.toString();
    }
}
