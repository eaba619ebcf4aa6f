/*
 * Checks UserData's login cycle: a saved token fills the shared Authorization header, update
 * fetches the profile from the test server, and save stores that profile for getId. logout clears
 * the login, the id, the header and the WebView cookies. The @After hook removes the header so it
 * cannot reach later tests.
 */
package manage;

import android.app.Activity;
import android.webkit.CookieManager;

import com.dravato.vnp2.AppTestCase;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import manage.connection.NSURLConnection;
import stubs.server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Job 18: the user's token, profile from the server and logout. */
public class UserDataTest extends AppTestCase {

    @After
    public void dropToken() {
        NSURLConnection.headers.remove("Authorization");
    }

    @Test
    public void loginUpdateAndLogout() {
        loadConfiguration();
        assertFalse(UserData.isLogged());
        String token = StandInServer.createUser("Ann Lee", 3);
        // One call both marks the user as logged in and sets "Bearer " plus the token in the
        // shared headers.
        UserData.saveApiToken(token);
        assertTrue(UserData.isLogged());
        assertEquals("Bearer " + token, NSURLConnection.headers.get("Authorization"));
        AtomicReference<Map> answer = new AtomicReference<>();
        UserData.update(answer::set);
        await(() -> answer.get() != null);
        Map me = answer.get();
        assertEquals("Ann Lee", me.get("name"));
        UserData.save(me);
        // save finishes asynchronously, so the test waits before reading the id.
        await(() -> UserData.get() != null);
        assertEquals(me.get("externalId"), UserData.getId());
        String site = StandInServer.start().baseUrl();
        CookieManager.getInstance().setCookie(site, "sid=1");
        assertNotNull(CookieManager.getInstance().getCookie(site));
        // logout is called with a main activity in place, and run(50) lets queued work finish
        // before the checks.
        Utility.mainActivity = Robolectric.buildActivity(Activity.class).setup().get();
        UserData.logout();
        run(50);
        assertFalse(UserData.isLogged());
        assertNull(UserData.getId());
        assertNull(NSURLConnection.headers.get("Authorization"));
        assertNull(CookieManager.getInstance().getCookie(site));
    }

    @Test
    public void idAndTokenRules() {
        // A blank token is ignored: no login and no header.
        UserData.saveApiToken("  ");
        assertFalse(UserData.isLogged());
        assertNull(NSURLConnection.headers.get("Authorization"));
        // With an empty externalId and no token, getId is null. Once a token is saved, getId falls
        // back to "id" and returns "7", and a non-empty externalId takes its place.
        UserData.save(Map.of("id", "7", "externalId", ""));
        await(() -> UserData.get() != null);
        assertNull(UserData.getId());
        UserData.saveApiToken("t");
        assertEquals("7", UserData.getId());
        UserData.save(Map.of("id", "7", "externalId", "ext-7"));
        await(() -> "ext-7".equals(UserData.getId()));
        assertEquals("ext-7", UserData.getId());
    }
}
