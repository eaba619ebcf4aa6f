/*
 * Has no fields and an empty constructor, so creating one changes nothing.
 */
package manage.connection;

/**
 * Cookie holder of an {@link NSURLConnection}. The cookies themselves live in the WebView
 * CookieManager, which NSURLConnection reads and fills on every request.
 */
public class NSUrlConnectionCookie {

    public NSUrlConnectionCookie() {
    }
}
