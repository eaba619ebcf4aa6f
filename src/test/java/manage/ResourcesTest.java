/*
 * Checks how Resources fetches the web apps and images listed in its data map from the
 * StandInServer base URL. It also checks the progress values sent to updateCallback, the
 * last_update kept in Versioning, and the completion callback. The first test goes through
 * Configuration.loadResources; the others set Resources.shared.data directly with the data and
 * item helpers and call loadApps. The fields belong to each test instance, so every test starts
 * with an empty progress list and a false done flag.
 */
package manage;

import com.dravato.vnp2.AppTestCase;
import com.dravato.vnp2.Configuration;

import org.junit.Test;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import manage.connection.NSURLConnection;
import manage.network.NetworkChangeReceiver;
import stubs.server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Job 22: web apps and images from the server's resource list. */
public class ResourcesTest extends AppTestCase {
    private final String base = StandInServer.start().baseUrl();
    private final List<Integer> progress = new ArrayList<>();
    private final AtomicBoolean done = new AtomicBoolean();

    @Test
    public void loadsAppsAndImagesWithProgress() {
        loadConfiguration();
        // Every progress value is recorded in the order it is reported.
        Resources.shared.updateCallback = progress::add;
        Configuration.shared.loadResources(done::set);
        await(done::get);
        assertTrue(new File(Resources.shared.getApp("kiosk"), "index.html").isFile());
        assertNull(Resources.shared.getApp("nothing"));
        assertNotNull(Resources.shared.getImage("reader.share"));
        assertTrue(Resources.shared.exitsImage("logo"));
        // The configured resource list yields exactly 24 progress reports, and the last one is
        // 100.
        assertEquals(24, progress.size());
        assertEquals(100, (int) progress.get(23));
        assertEquals("1", Versioning.get("last_update"));
    }

    @Test
    public void dropsMissingImagesAndRetriesFailedOnes() throws Exception {
        String token = StandInServer.createUser("Ann", 0);
        File kept = new File(app.getFilesDir(), "images/kept");
        assertTrue(kept.createNewFile());
        // Four images: "gone" has no file on the server, "me" and "kept" both point at an endpoint
        // that needs authorization, and "kept" already has an empty local file.
        Resources.shared.data = data("9", List.of(), List.of(item("gone", "images/gone.png"), item("me", "me"),
                item("kept", "me"), item("logo", "images/logo.png")));
        Resources.shared.updateCallback = p -> {
            progress.add(p);
            // The expected sequence 0, 25, 25, 50, 75, 100 has six reports for four images, with
            // 25 repeated. Once 50 is reported the token is added, so a later request for "me"
            // succeeds.
            if (p == 50) {
                NSURLConnection.headers.put("Authorization", "Bearer " + token);
            }
        };
        Resources.shared.loadApps(() -> done.set(true));
        await(done::get);
        // Removed so the header does not travel into later requests.
        NSURLConnection.headers.remove("Authorization");
        assertEquals(Arrays.asList(0, 25, 25, 50, 75, 100), progress);
        assertTrue(Resources.shared.exitsImage("me"));
        assertFalse(Resources.shared.exitsImage("gone"));
        // "kept" still has its earlier zero-length file, and "gone" is dropped from the images.
        assertEquals(0, kept.length());
        assertEquals("9", Versioning.get("last_update"));
    }

    @Test
    public void keepsIdsInsideTheirFoldersAndWaitsForTheNetwork() {
        // Ids with a parent-directory step must not write outside the apps or images folders.
        // "home" points at a zip the server lacks, so getApp stays null, while "menu" unpacks with
        // an index.html.
        Resources.shared.data = data("3", List.of(item("../evil", "apps/home.zip"), item("home", "apps/gone.zip"),
                item("menu", "apps/menu.zip")), List.of(item("../evil.png", "images/logo.png")));
        Resources.shared.loadApps(() -> done.set(true));
        await(done::get);
        assertFalse(new File(app.getFilesDir(), "evil").exists());
        assertFalse(new File(app.getFilesDir(), "evil.png").exists());
        assertNull(Resources.shared.getApp("home"));
        assertTrue(new File(Resources.shared.getApp("menu"), "index.html").isFile());
        // While offline, loadApps calls back at once, since done is true without any await.
        // last_update stays "3" and "home" is still not installed.
        NetworkChangeReceiver.isOnline = false;
        done.set(false);
        Resources.shared.data = data("4", List.of(item("home", "apps/home.zip")), List.of());
        Resources.shared.loadApps(() -> done.set(true));
        assertTrue(done.get());
        assertEquals("3", Versioning.get("last_update"));
        assertNull(Resources.shared.getApp("home"));
    }

    private Map<String, String> item(String id, String path) {
        return Map.of("id", id, "url", base + path);
    }

    /**
     * The lists are copied into ArrayLists so they are mutable, unlike those made by List.of.
     */
    private static Map<String, Object> data(String lastUpdate, List<Map<String, String>> apps, List<Map<String, String>> images) {
        Map<String, Object> data = new HashMap<>();
        data.put("last_update", lastUpdate);
        data.put("apps", new ArrayList<>(apps));
        data.put("images", new ArrayList<>(images));
        return data;
    }
}
