/*
 * Bridges java.net cookie handling to the WebView store: put copies cookies out of response
 * headers into android.webkit.CookieManager, and get reads them back as a Cookie request header.
 * Neither method touches the inherited cookie store.
 */
package manage;

import java.io.IOException;
import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A java.net CookieManager that keeps its cookies in the WebView's android.webkit.CookieManager,
 * so HTTP connections and web views share one set of cookies.
 */
public class WebkitCookieManagerProxy extends java.net.CookieManager {

    public WebkitCookieManagerProxy() {
        super();
    }

    /**
     * Stores every Set-Cookie and Set-Cookie2 header of a response under its URL.
     */
    @Override
    public void put(URI uri, Map<String, List<String>> responseHeaders) throws IOException {
        android.webkit.CookieManager webkitCookieManager = android.webkit.CookieManager.getInstance();
        String url = uri.toString();
        for (Map.Entry<String, List<String>> header : responseHeaders.entrySet()) {
            String name = header.getKey();
            // HttpURLConnection reports its status line under a null key, which is skipped.
            if (name == null || header.getValue() == null) {
                continue;
            }
            if (name.equalsIgnoreCase("Set-Cookie") || name.equalsIgnoreCase("Set-Cookie2")) {
                for (String cookie : header.getValue()) {
                    // Each header value is one cookie passed whole, so the WebView store parses
                    // its attributes.
                    webkitCookieManager.setCookie(url, cookie);
                }
            }
        }
    }

    /**
     * The Cookie header holding the WebView's cookies for the URL, if it has any.
     */
    @Override
    public Map<String, List<String>> get(URI uri, Map<String, List<String>> requestHeaders) throws IOException {
        Map<String, List<String>> headers = new HashMap<>();
        // The WebView joins all matching cookies into one string such as "a=1; b=2".
        String cookies = android.webkit.CookieManager.getInstance().getCookie(uri.toString());
        if (cookies != null) {
            headers.put("Cookie", Collections.singletonList(cookies));
        }
        // With no cookies the map is empty, so no Cookie header is added to the request.
        return headers;
    }
}
