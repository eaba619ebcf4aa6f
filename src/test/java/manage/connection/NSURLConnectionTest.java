/*
 * Tests NSURLConnection and ClientRest against the StandInServer echo endpoint, which answers with
 * JSON holding the method, query, body and lower-case header names it received. call turns the
 * callback into a three-element array (data, status as text, error) and waits for it. Receiver
 * throws from onStart on the first attempts to force retries. NSURLConnection.headers is static
 * and applies to every request, so @After clears it.
 */
package manage.connection;

import android.webkit.CookieManager;

import com.dravato.vnp2.AppTestCase;

import org.junit.After;
import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import manage.server.GsonWrapper;
import stubs.server.StandInServer;

import static manage.connection.NSURLConnection.RequestType.GET;
import static manage.connection.NSURLConnection.RequestType.POST;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Job 24: requests, bodies, headers, cookies, redirects, error bodies and retries. */
public class NSURLConnectionTest extends AppTestCase {
    private final String echo = StandInServer.start().baseUrl() + "echo";

    @After
    public void clearHeaders() {
        NSURLConnection.headers.clear();
    }

    @Test
    public void sendsMethodsBodiesAndSharedHeaders() {
        NSURLConnection.headers.put("X-Test", "shared");
        NSURLConnection.headers.put("Content-Type", "text/plain");
        // "1 2" is form-encoded as "a=1+2", sent in the query for GET and in the body for POST,
        // PUT and DELETE.
        HashMap<String, String> params = new HashMap<>(Map.of("a", "1 2"));
        Map get = json(call(echo, params, GET)[0]);
        assertEquals("GET", get.get("method"));
        assertEquals("a=1+2", get.get("query"));
        assertEquals("shared", header(get, "x-test"));
        for (NSURLConnection.RequestType type : new NSURLConnection.RequestType[]{POST, NSURLConnection.RequestType.PUT,
                NSURLConnection.RequestType.DELETE}) {
            Map sent = json(call(echo, params, type)[0]);
            assertEquals(type.name(), sent.get("method"));
            assertEquals("a=1+2", sent.get("body"));
            // The shared Content-Type header goes out as given with form bodies.
            assertEquals("text/plain", header(sent, "content-type"));
        }
        Receiver raw = new Receiver(0);
        // A raw body sent with the flag true is passed through unchanged as application/json, even
        // though the shared headers still hold text/plain.
        new NSURLConnection(echo, raw, POST, "{\"a\":1}", true);
        await(() -> raw.result != null);
        assertEquals("{\"a\":1}", json(raw.result).get("body"));
        assertEquals("application/json", header(json(raw.result), "content-type"));
    }

    @Test
    public void passesErrorBodiesOn() {
        String base = StandInServer.start().baseUrl();
        String[] me = call(base + "me", null, GET);
        // A 401 answer still delivers its body and status, with a non-null error; a 404 does the
        // same, and an unreachable port gives an error.
        assertEquals("401", me[1]);
        assertEquals("{\"error\":\"unauthorized\"}", me[0]);
        assertNotNull(me[2]);
        String[] missing = call(base + "nothing", new HashMap<>(), POST);
        assertEquals("404", missing[1]);
        assertEquals("{\"error\":\"not found\"}", missing[0]);
        assertNotNull(call("http://127.0.0.1:1/", null, GET)[2]);
    }

    @Test
    public void sharesCookiesWithWebViewAcrossRedirects() {
        String base = StandInServer.start().baseUrl();
        CookieManager.getInstance().setCookie(base, "web=1");
        // The target is encoded twice, so after one decode the redirect leads to echo with query
        // setcookie=sid%3D42. The echo sets sid=42, which must land in the WebView cookie store,
        // and the earlier web=1 cookie is sent along.
        Map answer = json(call(base + "redirect?to=echo%3Fsetcookie%3Dsid%253D42", null, GET)[0]);
        assertEquals("setcookie=sid%3D42", answer.get("query"));
        assertTrue(header(answer, "cookie").contains("web=1"));
        assertTrue(CookieManager.getInstance().getCookie(echo).contains("sid=42"));
    }

    @Test
    public void retriesUpToTenAttempts() {
        // startDownload finishes all attempts before returning, since the counts are checked
        // without await. One failing onStart gives two starts; with 99 failures it stops at ten
        // starts and neither onSuccess nor onFailure is called.
        Receiver once = new Receiver(1);
        new NSURLConnection(echo, once, GET, null, false).startDownload();
        assertEquals(2, once.starts);
        assertEquals("GET", json(once.result).get("method"));
        Receiver always = new Receiver(99);
        new NSURLConnection(echo, always, GET, null, false).startDownload();
        assertEquals(10, always.starts);
        assertNull(always.result);
    }

    private String[] call(String url, HashMap<String, String> params, NSURLConnection.RequestType type) {
        // An array, because the lambda cannot assign a local variable.
        String[][] answer = new String[1][];
        ClientRest.request(url, params, type, (data, status, error) -> answer[0] = new String[]{data, String.valueOf(status), error});
        await(() -> answer[0] != null);
        return answer[0];
    }

    private static Map json(String text) {
        return GsonWrapper.get().fromJson(text, Map.class);
    }

    private static String header(Map echo, String name) {
        return (String) ((Map) echo.get("headers")).get(name);
    }

    /** Keeps the answer; onStart throws for the first failing attempts. */
    static class Receiver implements NSURLConnectionReceiver {
        final int failing;
        volatile int starts;
        volatile String result;

        Receiver(int failing) {
            this.failing = failing;
        }

        public void onStart() {
            // starts is raised before the comparison, so with failing at 1 only the first call
            // throws.
            if (++starts <= failing) {
                throw new IllegalStateException("attempt " + starts);
            }
        }

        public void onSuccess(byte[] data) {
            result = new String(data, StandardCharsets.UTF_8);
        }

        public void onFailure(int statusCode, String error) {
            result = statusCode + " " + error;
        }

        public void onFinish() {
        }
    }
}
