/*
 * Base class for the main-screen and web-app tests. Before each test it grants the notification
 * permission, so no request dialog appears, and it clears the static reader activity and any popup
 * left by an earlier test. Its helpers read what a WebView last loaded through Robolectric's
 * shadow, fetch the JavaScript bridge registered under "app", record message broadcasts, and open
 * a main screen on an edited stored configuration.
 */
package com.dravato.vnp2;

import android.Manifest;
import android.content.Intent;
import android.webkit.WebView;

import com.artifex.mupdfdemo.PdfActivity;

import org.junit.Before;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

import manage.Versioning;
import manage.message.MessageHandlerManager;
import manage.message.MessageReceiver;

import static org.robolectric.Shadows.shadowOf;

/** Helpers of the main screen and web-app tests; no permission request, reader or popup is left over. */
public abstract class ScreenTestCase extends AppTestCase {
    /**
     * The root that subclasses build their page URLs from.
     */
    protected static final String BASE = "http://127.0.0.1:8790/";

    @Before
    public void freshScreen() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        PdfActivity.pdfActivity = null;
        PopupContentView.dismiss();
    }

    protected static String loaded(WebView web) {
        return shadowOf(web).getLastLoadedUrl();
    }

    protected static String loaded(WebAppView view) {
        return loaded(view.getWeb().web);
    }

    protected static Web.AppBridge bridge(WebAppView view) {
        // The bridge is the object that page JavaScript reaches as app, so tests call its methods
        // the way a page would.
        return (Web.AppBridge) shadowOf(view.getWeb().web).getJavascriptInterface("app");
    }

    /** Records the messages of those names, as "name" or "name param". */
    protected static List<String> listen(String... names) {
        List<String> heard = new ArrayList<>();
        // One receiver serves every name. A null param records the bare name.
        MessageReceiver r = (sender, name, param) -> heard.add(param == null ? name : name + " " + param);
        for (String n : names) {
            MessageHandlerManager.sharedManager().listenToMessage(n, r);
        }
        return heard;
    }

    /** Opens a main screen on the stored configuration with one text replaced (no launcher, no resources). */
    protected AppViewActivity screen(String from, String to) {
        // A stored configuration must already exist, as loadConfiguration leaves it; otherwise
        // stored is null and replace throws.
        String stored = Versioning.get("configuration_data");
        // A plain text replace on the stored data. If from does not occur, the configuration is
        // unchanged.
        Versioning.getIstance().setValue("configuration_data", stored.replace(from, to));
        // The reload is forced so that Configuration.shared uses the edited text before the
        // activity is built.
        Configuration.shared.loadConfiguration(c -> { }, true);
        return Robolectric.buildActivity(AppViewActivity.class, new Intent(app, AppViewActivity.class)).setup().get();
    }
}
