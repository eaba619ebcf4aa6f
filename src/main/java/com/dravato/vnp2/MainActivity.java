/*
 * Starts the app and routes its early events. onCreate reads an openEdition deep link into public
 * static fields, makes the window fullscreen, locks phones to portrait, and sets up icon fonts,
 * cookies, the image loader, the database, downloads, the cache and payments. It then puts a
 * full-screen Updater on a root layout and calls loadAll to start updates once. Messages through
 * MessageHandlerManager drive the rest: "ConnectionResumed" calls loadAll again, and "STOP_EXIT"
 * switches back-key capture on or off. On tablets, each change of screen orientation is broadcast
 * as an "orientationChange" message carrying a Configuration constant.
 */
package com.dravato.vnp2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.Display;
import android.view.KeyEvent;
import android.view.OrientationEventListener;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.joanzapata.iconify.Iconify;
import com.joanzapata.iconify.fonts.FontAwesomeModule;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.net.CookieHandler;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import manage.CacheData;
import manage.Database;
import manage.UserData;
import manage.Utility;
import manage.WebkitCookieManagerProxy;
import manage.connection.ClientRest;
import manage.downloadmanager.DownloadManager;
import manage.message.MessageHandlerManager;
import manage.message.MessageReceiver;
import manage.network.NetworkChangeReceiver;
import manage.server.API;

public class MainActivity extends Activity implements API.APIInterface, MessageReceiver {

    /**
     * When true, onKeyDown consumes the back key and broadcasts "KEY_BACK_PRESS" instead of the
     * default handling; it is set from the Boolean carried by a "STOP_EXIT" message.
     */
    public static boolean stopExit = false;
    /**
     * Last orientation broadcast as "orientationChange". It starts as ORIENTATION_UNDEFINED, so
     * the first landscape or portrait configuration on a tablet always differs from it and is
     * sent.
     */
    public static int orientation = Configuration.ORIENTATION_UNDEFINED;

    /**
     * Filled by handleURL from a deep link. openEditionPage stays -1 when the link has no page or
     * the page does not parse.
     */
    public static String openEditionId = null;
    public static int openEditionPage = -1;

    RelativeLayout view;
    Updater updaterView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView.setWebContentsDebuggingEnabled(false);
        Utility.Log("START APP");

        // The deep link is parsed first, so the openEdition fields are already set before the
        // views are built and loadAll runs.
        Intent intent = getIntent();
        String action = intent.getAction();
        if (Intent.ACTION_VIEW.equals(action)) {
            // Ottiene l'URL come stringa
            String url = intent.getDataString();
            if (url != null) {
                handleURL(url);
            }
        }

        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Only tablets may rotate; on phones onConfigurationChanged also forces portrait again.
        if (!Utility.isTablet(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        Iconify.with(new FontAwesomeModule());

        NetworkChangeReceiver.refreshConnection(this);
        MessageHandlerManager.sharedManager().listenToMessage("STOP_EXIT",this);

        CookieManager.getInstance().setAcceptCookie(true);
        new WebkitCookieManagerProxy();

        Utility.mainActivity = this;
        Utility.context = getApplicationContext();

        Utility.context = getApplicationContext();

        // Images are cached in memory and on disk by default. The memory cache holds weak
        // references, so the garbage collector can reclaim cached bitmaps.
        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).build();

        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this).defaultDisplayImageOptions(defaultOptions).memoryCache(new WeakMemoryCache()).build();

        ImageLoader.getInstance().init(config);

        Database.createInstance(getApplicationContext());
        DownloadManager.createInstance(getApplicationContext());

        CacheData.getSharedInstance().cacheDir(this);
        Payment.shared.setup(getApplicationContext());

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // Installs a process-wide java.net cookie store, which is separate from the WebView
        // CookieManager configured just above.
        CookieHandler.setDefault(new java.net.CookieManager());

        // Make sure that the main looper is used to deliver messages to all clients
        ClientRest.getInstance().setLooper(getMainLooper());

        Database.createInstance(getApplicationContext());


        DownloadManager.createInstance(getApplicationContext());

        // Root container; the Updater is added to it and fills it with MATCH_PARENT in both
        // directions.
        view = new RelativeLayout(this);
        setContentView(view);


        updaterView = new Updater(this);
        view.addView(updaterView);
        updaterView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

        // updaterView must exist before loadAll, because loadAll calls updaterView.loadUpdates.
        updaterView.loadView();

        loadAll();

        // Maps raw sensor degrees to an orientation and broadcasts only actual changes. With
        // THRESHOLD at 0, only exactly 90 counts as landscape and only 0 or 360 counts as
        // portrait. Any other reading, such as 45, sends nothing.
        OrientationEventListener myOrientationEventListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_UI) {

            // soglia di tolleranza
            int THRESHOLD = 0;

            // tolleranza di orientamento del dispositivo
            private boolean isLandscape(final int orientation) {
                // Accepts the range [90-THRESHOLD, 90+THRESHOLD].
                return orientation >= 90-THRESHOLD && orientation <= THRESHOLD+90;
            }

            private boolean isPortrait(final int orientation) {
                // Portrait is checked at both ends of the 0–360 range because the sensor reading
                // wraps around; this covers the upper end.
                return orientation >= 360-THRESHOLD && orientation <= 360;
            }

            private boolean isPortraitNearZero(final int orientation) {
                return orientation >= 0 && orientation <= THRESHOLD;
            }

            @Override
            public void onOrientationChanged(int degrees) {

                    if (isLandscape(degrees)) {

                        // Returns early so that repeated readings in the same orientation do not
                        // send the message again.
                        if (orientation == Configuration.ORIENTATION_LANDSCAPE)
                            return;
                        orientation = Configuration.ORIENTATION_LANDSCAPE;
                        Utility.Log("Orientation Refresh Landscape");
                        MessageHandlerManager.sharedManager().sendMessage("orientationChange", Configuration.ORIENTATION_LANDSCAPE,this);

                    } else if (isPortrait(degrees) || isPortraitNearZero(degrees)) {
                        if (orientation == Configuration.ORIENTATION_PORTRAIT)
                            return;
                        orientation = Configuration.ORIENTATION_PORTRAIT;
                        Utility.Log("Orientation Refresh Portrait");
                        MessageHandlerManager.sharedManager().sendMessage("orientationChange", Configuration.ORIENTATION_PORTRAIT,this);
                    }
            }
        };

        // These listeners are registered after loadAll has already run. "ConnectionResumed" then
        // only restarts loading if the first loadAll left started false.
        MessageHandlerManager.sharedManager().listenToMessage("ConnectionPaused", this);
        MessageHandlerManager.sharedManager().listenToMessage("ConnectionResumed", this);
        MessageHandlerManager.sharedManager().listenToMessage("finishLoading", this);

        Utility.Log("Create Application");
    }

    private void handleURL(String url) {
        if (url != null) {
            if (url.contains("openEdition")) {
                // Group 1 is the scheme, group 2 the alphanumeric edition id, and the optional
                // group 3 a numeric page.
                String regex = "([a-zA-Z0-9]+)://openEdition/([a-zA-Z0-9]+)(?:/([0-9]+))?";

                // Compila l'espressione regolare.
                Pattern pattern = Pattern.compile(regex);

                // Crea un Matcher con l'input della stringa.
                Matcher matcher = pattern.matcher(url);

                // Trova i valori corrispondenti.
                if (matcher.find()) {
                    openEditionId = matcher.group(2);
                    String page = matcher.group(3);
                    // The page is reset before parsing, so a page from an earlier link is not
                    // carried over when the new link has none.
                    openEditionPage = -1;
                    if (page != null && !page.isEmpty()) {
                        try {
                            openEditionPage = Integer.parseInt(page);
                        } catch (Exception ignore) {
                        }
                    }
                }
            }
        }
    }

    @Override
    public void messageReceived(Object sender, String key, Object value) {
        if (key.equals("ConnectionResumed")) {
            loadAll();
        } else if (key.equals("ConnectionPaused")) {

        } else if (key.equals("finishLoading")) {

        } else if(key.equals("STOP_EXIT")) {
            // value must be a Boolean, because it is cast and unboxed directly.
            if ((boolean) value)
                stopExit = true;
            else
                stopExit = false;
        }
    }

    @Override
    protected void onNewIntent (Intent intent) {
        super.onNewIntent(intent);
        Utility.Log("Mainactivity ON new intent");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is captured only while stopExit is true; otherwise it falls through to the
        // default Activity handling.
        if(keyCode == KeyEvent.KEYCODE_BACK){
            if(stopExit){
                MessageHandlerManager.sharedManager().sendMessage("KEY_BACK_PRESS", null, this);
                return true; /* Capture back event and stop other listeners */
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig){
        super.onConfigurationChanged(newConfig);
        Utility.Log("Orientation Scroll onConfiguration Changed");

        if (!Utility.isTablet(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        else{

            // Nothing is sent when the new configuration matches the last orientation broadcast.
            if(newConfig.orientation == orientation)
                return;

            // An undefined orientation is inferred from the display size. A square display counts
            // as landscape because the comparison uses >=.
            if (newConfig.orientation == Configuration.ORIENTATION_UNDEFINED){
                Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

                if(display.getWidth() == display.getHeight())
                    Utility.Log("Orientation It's Square????");

                if (display.getWidth() >= display.getHeight()){
                    Utility.Log("Orientation It's force landscape");
                    orientation = Configuration.ORIENTATION_LANDSCAPE;
                    MessageHandlerManager.sharedManager().sendMessage("orientationChange", Configuration.ORIENTATION_LANDSCAPE, this);
                }
                else{
                    Utility.Log("Orientation It's force portrait");
                    orientation = Configuration.ORIENTATION_PORTRAIT;
                    MessageHandlerManager.sharedManager().sendMessage("orientationChange", Configuration.ORIENTATION_PORTRAIT,this);
                }
            }
            else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                orientation = Configuration.ORIENTATION_LANDSCAPE;
                Utility.Log("Orientation Landscape");
                MessageHandlerManager.sharedManager().sendMessage("orientationChange", Configuration.ORIENTATION_LANDSCAPE,this);

            } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){
                orientation = Configuration.ORIENTATION_PORTRAIT;
                Utility.Log("Orientation Portrait");
                MessageHandlerManager.sharedManager().sendMessage("orientationChange", Configuration.ORIENTATION_PORTRAIT,this);
            }

        }
    }

    /**
     * Guards loadAll so that updates start at most once for each activity instance.
     */
    boolean started = false;

    public void loadAll()
    {
        if (!started) {
            started = true;

            Utility.Log("Start updates...");
            // For a logged-in user the profile is refreshed: non-null data is saved, and a null
            // result logs the user out.
            if (UserData.isLogged()) {
                UserData.update(data -> {
                    if (data != null) {
                        UserData.save(data);
                    } else {
                        UserData.logout();
                    }
                });
            }

            // Updates load whether or not the user is logged in.
            updaterView.loadUpdates();
        }
    }

    @Override
    protected void onDestroy() {
        Utility.Log("DESTROY MAIN ACTIVITY?");
        // Previous events are sent before super.onDestroy tears the activity down.
        AppEvents.getSharedInstance().sendPrevious();
        super.onDestroy();
    }

    /// API callback with versioning data
    @Override
    public void apiCallBack(String cmd, String id, HashMap response) {

        // Expects the response to hold a "versioning" map with a "resources" entry; the callback
        // only logs that entry.
        HashMap versioning = (HashMap) response.get("versioning");

        Utility.Log("Resources " + versioning.get("resources").toString());

    }
}
