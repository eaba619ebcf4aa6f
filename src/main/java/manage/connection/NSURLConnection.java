/*
 * Sends one HTTP request on an AsyncTask worker thread and reports to an NSURLConnectionReceiver
 * through onStart, onSuccess, onFailure and onFinish, all called from that worker thread. Cookies
 * are read from and saved to the WebView CookieManager, and the static headers map is added to
 * every instance's requests. startDownload calls itself again to retry after an exception and to
 * follow redirects, and the retry counter limits the total passes. The constructor can start the
 * request at once, or the caller can call start later.
 */
package manage.connection;

import android.os.AsyncTask;
import android.webkit.CookieManager;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieStore;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import manage.Utility;

import org.apache.commons.io.IOUtils;

public class NSURLConnection {
    public static NSUrlConnectionCookie static_cookie = new NSUrlConnectionCookie();
    private String connection_url;
    private String body = null;
    public long startTime;
    /**
     * This is the time in milliseconds from the last pass's startTime to the end of startDownload.
     */
    public long totalTime;
    private Thread connection;
    private RequestType requestType;
    public boolean started = false;
    /**
     * This counts every call to startDownload, including retries and redirects; the eleventh call
     * returns at once with no callback.
     */
    int retry = 0;
    static int MAX_RETRY = 10;
    /**
     * Because these headers are applied after Cache-Control and before the JSON Content-Type, a
     * map entry can replace Cache-Control but not a JSON Content-Type.
     */
    public static HashMap<String, String> headers = new HashMap<String, String>();
    public enum RequestType {
        GET,
        POST,
        PUT,
        DELETE,
        POST_MULTIPART
    }

    static final String COOKIES_HEADER = "Set-Cookie";
    static CookieStore rawCookieStore;
    public NSUrlConnectionCookie cookie;
    private NSURLConnectionReceiver delegate;
    public NSURLConnection(String _connection_url, NSURLConnectionReceiver _delegate, RequestType _requestType, String _body, boolean start) {
        this.delegate = _delegate;
        this.requestType = _requestType;
        this.connection_url = _connection_url;
        this.body = _body;
        Utility.Log("URL -> "+_connection_url);
        if(start){
            start();
        }
    }
    public void start(){
        // The flag stops a second task from being launched while the first is marked started.
        if(!started){
            started = true;
            new Connection().execute();
        }
    }
    public void stop(){
        // Clearing the flag lets start run again and keeps a running pass from calling onFinish;
        // the worker thread is not interrupted.
        if(started){
            started = false;
        }
    }
    /**
     * The task has no onPostExecute, so every delegate callback runs on the background thread.
     */
    private class Connection extends AsyncTask<Void, Integer, Void> {
        @Override
        protected Void doInBackground(Void... params){
            startDownload();
            return null;
        }
    }
    /**
     * Each hop opens a connection with automatic redirects turned off and follows the Location
     * header of a 301 or 302 by recursion. The first URL that answers with any other code is
     * returned.
     */
    public static String getFinalURL(String url) throws IOException {
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        con.setInstanceFollowRedirects(false);
        con.connect();
        con.getInputStream();

        if (con.getResponseCode() == HttpURLConnection.HTTP_MOVED_PERM || con.getResponseCode() == HttpURLConnection.HTTP_MOVED_TEMP) {
            String redirectUrl = con.getHeaderField("Location");
            return getFinalURL(redirectUrl);
        }
        return url;
    }
    public void startDownload(){
        retry++;
        if(retry > MAX_RETRY){
            return;
        }
        HttpURLConnection conn = null;
        boolean error = false;
        boolean connected = false;
        // This 5 KiB buffer is used only to copy the error stream.
        byte[] buff = new byte[5 * 1024];
        try {
            Utility.Log("CONNECTION URL -> "+connection_url);
            URL url = new URL(connection_url);
            startTime = System.currentTimeMillis();
            // Open a connection to that URL.
            HttpURLConnection.setFollowRedirects(true);
            conn = (HttpURLConnection)url.openConnection();
            connected = true;
            if(requestType == RequestType.GET){
                conn.setRequestMethod("GET");
            }else if(requestType == RequestType.POST){
                conn.setRequestMethod("POST");
            }else if(requestType == RequestType.PUT) {
                conn.setRequestMethod("PUT");
            }else if(requestType == RequestType.DELETE) {
                conn.setRequestMethod("DELETE");
            }else if(requestType == RequestType.POST_MULTIPART) {
                conn.setRequestMethod("POST");
            }
            CookieManager cookieManager = CookieManager.getInstance();
            // Cookies are looked up for this exact URL before the request is sent.
            String tmp_cookies = cookieManager.getCookie(conn.getURL().toString());
            if(tmp_cookies != null) {
                conn.setRequestProperty("Cookie", tmp_cookies);
            }
            conn.setReadTimeout(60 * 1000);
            conn.setConnectTimeout(60 * 1000);
            conn.setUseCaches(false);
            conn.setDoInput(true);
            conn.setDoOutput(false);
            conn.setRequestProperty ("Cache-Control", "no-cache");
            HttpURLConnection.setFollowRedirects(true);
            if(headers != null){
                for(Map.Entry<String, String> header : headers.entrySet()){
                    conn.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            // Content-Type is set only when Jackson can parse the body, so "{\"a\":1}" gets
            // application/json and "name=x" gets no Content-Type.
            if(body != null && isJSONValid(body)){
                conn.setRequestProperty("Content-Type", "application/json");
            }
            // Every method except GET sends a body; a null body is sent as an empty UTF-8 body.
            if(requestType != RequestType.GET) {
                if (body == null) {
                    body = "";
                }
                // Allow Outputs
                conn.setDoOutput(true);
                OutputStream output = null;
                try {
                    output = conn.getOutputStream();
                    output.write(body.getBytes(Charset.forName("UTF-8")));
                } finally {
                    if (output != null) try { output.close(); } catch (IOException logOrIgnore) {}
                }
            }
            try {
                // The response is read first: the JDK's getErrorStream, unlike Android's, does not fetch it.
                try { conn.getResponseCode(); } catch (IOException noResponse) { }
                InputStream es = conn.getErrorStream();
                // With a delegate, a non-null error stream ends the pass with onFailure(status
                // code, error body text); without a delegate the pass goes on.
                if (es != null) {
                    ByteArrayOutputStream os = new ByteArrayOutputStream();
                    int ret = 0;
                    while ((ret = es.read(buff)) > 0) {
                        os.write(buff, 0, ret);
                    }
                    es.close();
                    os.close();
                    if(delegate != null) {
                        this.delegate.onFailure(conn.getResponseCode(), os.toString());
                        if (conn != null && connected == true) {
                            conn.disconnect();
                            connected = false;
                        }
                        return;
                    }
                }
                if(delegate != null) {
                    delegate.onStart();
                }
            } catch(Exception ex) {
                Utility.Log("EX "+ex);
                started = false;
                try {
                    Thread.sleep(300);
                    Utility.Log("Dwn Retry???");
                    this.startDownload();
                    return;
                } catch (InterruptedException ne) {
                    Utility.Log("On failure unkown");
                    this.delegate.onFailure(-2, "unkown");
                    return;
                }
            }
            conn.getContentLength();
            InputStream is;
            try {
                is = conn.getInputStream();
                // HttpURLConnection follows many redirects by itself, so this catches 301, 302 and
                // 307 answers that reach here and restarts the pass with the Location URL.
                if (conn.getResponseCode() == HttpURLConnection.HTTP_MOVED_PERM || conn.getResponseCode() == HttpURLConnection.HTTP_MOVED_TEMP || conn.getResponseCode() == 307) {
                    String redirectUrl = conn.getHeaderField("Location");
                    Utility.Log("Redirecting? " + redirectUrl);
                    this.connection_url = redirectUrl;
                    conn.disconnect();
                    this.startDownload();
                    return;
                }
            }
            catch (Exception ex) {
                // Any failure to open the body is reported as 404, and clearing the delegate stops
                // any callbacks after this one.
                this.delegate.onFailure(HttpURLConnection.HTTP_NOT_FOUND, ex.toString());
                Utility.Log("Predisconnect...");
                if (conn != null && connected == true) {
                    conn.disconnect();
                    connected = false;
                }
                this.delegate = null;
                return;
            }
            if(delegate != null) {
                // The whole body is read into memory and handed over before any cookies are saved.
                this.delegate.onSuccess(IOUtils.toByteArray(is));
            }
            String n_url = null;
            try {
                // This is the URL after any automatic redirects, and the cookies are stored under
                // it.
                n_url = conn.getURL().toURI().toString();
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
            // Header names are case-insensitive; the JDK's connection keeps them as sent ("Set-cookie").
            Map<String,List<String>> headerFields = new java.util.TreeMap<>(java.util.Comparator.nullsFirst(String.CASE_INSENSITIVE_ORDER));
            headerFields.putAll(conn.getHeaderFields());
            if(headerFields.containsKey(COOKIES_HEADER)) {
                Collection<String> cookies = headerFields.get(COOKIES_HEADER);
                // Each Set-Cookie value is stored on its own.
                for(String tmp_cookie : cookies) {
                    Utility.Log("SAVING COOKIES "+n_url);
                    CookieManager.getInstance().setCookie(n_url, tmp_cookie);
                }
            }
        }
        catch (IOException ex) {
            ex.printStackTrace();
            // The status stays -1 when the connection never got a response code.
            int statusCode = -1;
            if(conn != null) {
                try {
                    statusCode = conn.getResponseCode();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Setting error keeps onFinish from running after onFailure.
            error = true;
            if(delegate != null) {
                Utility.Log("Failure??? " + connection_url);
                delegate.onFailure(statusCode, ex.toString());
            }
        } catch (NullPointerException ex) {
        } finally {
            if (conn != null && connected == true) {
                conn.disconnect();
            }
        }
        totalTime = System.currentTimeMillis() - startTime;
        // onFinish needs a delegate that is still set, started still true and no IOException in
        // this pass.
        if(delegate != null && started && !error){
            delegate.onFinish();
        }
    }
    /**
     * Any input that Jackson's readTree accepts counts as valid JSON, including a bare number.
     */
    private boolean isJSONValid(String jsonInString) {
        try {
            final ObjectMapper mapper = new ObjectMapper();
            mapper.readTree(jsonInString);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
