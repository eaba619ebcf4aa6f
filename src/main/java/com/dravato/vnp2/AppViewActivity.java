/*
 * Hosts the main screen: a DrawerLayout whose content view holds the configured start tab and an
 * optional overlay, with a left drawer for the menu that is 80% of the screen width.
 * MessageHandlerManager messages open or close the drawer, switch tabs, and open a purchased
 * edition in PdfActivity. On creation it also registers a connectivity receiver, asks for
 * notification permission on Android 13 and later, and sends the Firebase push token to the
 * server. Notification actions are routed in onResume. On tablets each orientation change is
 * stored in the static orientation field and broadcast as "orientationChange"; phones are locked
 * to portrait.
 */
package com.dravato.vnp2;

import android.Manifest;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.Gravity;
import android.view.OrientationEventListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.artifex.mupdfdemo.PdfActivity;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.HashMap;
import java.util.Map;

import manage.ApiUtils;
import manage.Utility;
import manage.Versioning;
import manage.connection.ClientRest;
import manage.connection.NSURLConnection;
import manage.gui.UIView;
import manage.message.MessageHandlerManager;
import manage.message.MessageReceiver;
import manage.network.NetworkChangeReceiver;

import org.apache.commons.lang3.StringUtils;

public class AppViewActivity extends AppCompatActivity implements MessageReceiver {
    DrawerLayout drawerLayout;
    NavigationView navigationViewLeft;
    UIView contentView;
    UIView leftMenuView;
    UIView currentContent;
    private ActionBarDrawerToggle drawerToggle;
    String currentTab = null;
    private OverlayView overlayView;
    /**
     * The last orientation broadcast, as a Configuration.ORIENTATION_* value. It is static so the
     * sensor listener and onConfigurationChanged compare against the same value and skip repeats.
     */
    public static int orientation;
    public static AppViewActivity shared = null;
    WebAppView webAppView;
    WebAppView menu;
    /**
     * Lets sendPushToken post the token at most once per activity instance, although it is called
     * both directly in onCreate and from the Firebase callback.
     */
    private boolean alreadySentToken = false;
    private final NetworkChangeReceiver networkChangeReceiver = new NetworkChangeReceiver();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        shared = this;
        NetworkChangeReceiver.refreshConnection(this);
        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // Unregistered in onDestroy.
        registerReceiver(networkChangeReceiver, intentFilter);
        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Theme.color("color_status_bar"));
        drawerLayout = new DrawerLayout(this);
        drawerLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(drawerLayout);
        contentView = new UIView(this);
        contentView.setLayoutParams(new DrawerLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        drawerLayout.addView(contentView);
        // The drawer is 80% of the screen width and attaches on the left.
        DrawerLayout.LayoutParams dl = new DrawerLayout.LayoutParams(Utility.getScreenPercentWidth(0.8f), ViewGroup.LayoutParams.MATCH_PARENT);
        dl.gravity = Gravity.LEFT;
        leftMenuView = new UIView(this);
        leftMenuView.setLayoutParams(dl);
        drawerLayout.addView(leftMenuView);
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, 0, 0);
        drawerLayout.addDrawerListener(drawerToggle);
        drawerToggle.syncState();
            manageEditions.getSharedInstance().purgeEditions();
        // These registrations are removed in onDestroy. messageReceived handles every name except
        // orientationChange.
        MessageHandlerManager.sharedManager().listenToMessage("orientationChange", this);
        MessageHandlerManager.sharedManager().listenToMessage("showMenu", this);
        MessageHandlerManager.sharedManager().listenToMessage("hideMenu", this);
        MessageHandlerManager.sharedManager().listenToMessage("changeTab", this);
        MessageHandlerManager.sharedManager().listenToMessage("changeMainTab", this);
        MessageHandlerManager.sharedManager().listenToMessage("ProductBuyed", this);
        load();
        // With THRESHOLD at 0, only exactly 90 degrees counts as landscape and only exactly 0 or
        // 360 counts as portrait; any other reading leaves orientation unchanged. A broadcast goes
        // out only when the new value differs from the stored one.
        new OrientationEventListener(this, SensorManager.SENSOR_DELAY_UI) {
            int THRESHOLD = 0;
            private boolean isLandscape(int orientation) {
                return orientation >= 90 - THRESHOLD && orientation <= 90 + THRESHOLD;
            }
            private boolean isPortrait(int orientation) {
                return (orientation >= 360 - THRESHOLD && orientation <= 360)
                        || (orientation >= 0 && orientation <= THRESHOLD);
            }
            @Override
            public void onOrientationChanged(int degrees) {
                if( isLandscape(degrees)){
                    if( orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE) { return;}
                    orientation = android.content.res.Configuration.ORIENTATION_LANDSCAPE;
                    Utility.Log("Orientation Refresh Landscape");
                    MessageHandlerManager.sharedManager().sendMessage("orientationChange", android.content.res.Configuration.ORIENTATION_LANDSCAPE, this );
                } else if( isPortrait(degrees)){
                    if( orientation == android.content.res.Configuration.ORIENTATION_PORTRAIT) { return;}
                    orientation = android.content.res.Configuration.ORIENTATION_PORTRAIT;
                    Utility.Log("Orientation Refresh Portrait");
                    MessageHandlerManager.sharedManager().sendMessage("orientationChange", android.content.res.Configuration.ORIENTATION_PORTRAIT, this );
                }
            }
        };

        // Notification posting is a runtime permission only from Android 13 on, so the request is
        // limited to those versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1);
            }
        }

        // The token arrives asynchronously and is stored in Versioning before being sent. The
        // direct sendPushToken call below covers a token Versioning already holds, and
        // alreadySentToken keeps the later call from sending it twice.
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(@NonNull Task<String> task) {
                        if (!task.isSuccessful()) {
                            return;
                        }
                        // Get new FCM registration token
                        String token = task.getResult();
                        Utility.Log("TOKEN FROM FIREBASE " + token);
                        Versioning.getIstance().setValue("push_token", token);
                        sendPushToken();
                    }
                });
        sendPushToken();
        Utility.Log("App view activity open");

        // One second after creation, opens the edition that MainActivity recorded, at its recorded
        // page, if one is set.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if( MainActivity.openEditionId != null) {
                    PdfActivity.open(MainActivity.openEditionId, Integer.valueOf(MainActivity.openEditionPage));
                }
            }
          }, 1000);

    }
    protected void sendPushToken() {
        // Requires a connection, a non-blank stored token, and no earlier send. The flag is set
        // before the request, whatever the reply turns out to be.
        if( NetworkChangeReceiver.isOnline && StringUtils.isNotBlank(Versioning.get("push_token")) && !alreadySentToken){
            alreadySentToken = true;
            HashMap<String,String> params = new HashMap<String,String>();
            params.put("token",Versioning.get("push_token"));
            Utility.Log("Push Token " + Versioning.get("push_token"));
            // The server's reply is only logged.
            ClientRest.request(Configuration.shared.url("push"), params, NSURLConnection.RequestType.POST, new ClientRest.InterfaceFunctionHttp() {
                @Override
                public void ready(String data, Integer code, String error) {
                    Utility.Log("Push Repley " + data + " - " + code);
                }
            });
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
        Utility.Log("App view on resume");
        // A "locale" action opens its link in WebViewActivity, and a "browser" action hands the
        // link to an external app through ACTION_VIEW; any other type is ignored.
        final Map<String,String> notification_action = MyFirebaseMessagingService.getActions(this);
        if( notification_action != null){
            if( "locale".equalsIgnoreCase(notification_action.get("type"))) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(AppViewActivity.this, WebViewActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("url", ApiUtils.getString(notification_action.get("link")));
                        intent.putExtra("nativeApp", true);
                        startActivity(intent);
                    }
                });
            } else if( "browser".equalsIgnoreCase(notification_action.get("type"))) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(ApiUtils.getString(notification_action.get("link"))));
                startActivity(i);
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Utility.Log("App view on restart");
    }
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Utility.Log("App View on new intent");
    }
    public void load(){
        // Analytics starts only when the configuration's ga4_android flag is true.
        if( ApiUtils.getBoolean(Configuration.shared.get("ga4_android"))){
            Utility.Log("Analytics enable");
            AppEvents.getSharedInstance().start(getApplicationContext());
        }
        else{
            Utility.Log("Analytics not enable");
        }
        loadAppTab(ApiUtils.getString(Configuration.shared.get("start_tab")));
        loadMenu();

        Utility.Log("OVERLAY VIEW");
        Utility.Log(""+Configuration.shared.overlay);
        // The overlay is created at most once while overlayView is set. It is shown only when its
        // visibility is missing, "all" or "android", and it is added after the start tab's view so
        // it is drawn above that view.
        if( Configuration.shared.overlay != null && overlayView == null){
            String visibility = ApiUtils.getString(Configuration.shared.overlay.get("visibility"));
            if( visibility == null || visibility.equalsIgnoreCase("all") || visibility.equalsIgnoreCase("android")) {
                overlayView = new OverlayView(this, Configuration.shared.overlay);
                contentView.addView(overlayView);
            }
        }
        managePageFavorites.getSharedInstance().sync(status -> {
        });
    }
    /**
     * Clearing the field ends onBackPressed's overlay branch, so the next back press goes to the
     * web history or the tabs.
     */
    public void removeOverlayView(){
        if(overlayView != null){
            overlayView.removeFromSuperView();
            overlayView = null;
        }
    }
    /**
     * An unknown tab id is only logged and leaves the current tab in place. The old view is
     * detached and cleared before the new controller is added, so the previous tab does not stay
     * beneath the new one.
     */
    public void loadAppTab(String tabId) {
        if( Configuration.shared.getTab(tabId) != null) {
            currentTab = tabId;
            if( webAppView != null){
                webAppView.removeFromSuperView();
                webAppView.clear();
                webAppView = null;
            }
            webAppView = Configuration.shared.getController(this, tabId);
            contentView.addView(webAppView);
            webAppView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        } else {
            Utility.Log("TAB DOESN'T EXISTS " + tabId);
        }
    }

    /**
     * Each call replaces the previous menu view in the drawer.
     */
    public void loadMenu() {
        if( menu != null){
            menu.removeFromSuperView();
            menu = null;
        }
        menu = Configuration.shared.getMenu(this);
        leftMenuView.addView(menu);
        menu.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }
    @Override
    public void messageReceived(Object sender, String messageName, Object param) {
        // showMenu and hideMenu act on the drawer directly on the calling thread, while the
        // tab-changing cases post their work to the UI thread.
        if (messageName.equals("showMenu")) {
            drawerLayout.openDrawer(Gravity.START);
        } else if (messageName.equals("hideMenu")) {
            drawerLayout.closeDrawers();
        } else if (messageName.equals("changeTab")) {
            runOnUiThread(() -> {
                // A param that is not a Map is ignored, and the drawer stays as it is.
                if (param instanceof Map) {
                    String id = ApiUtils.getString(((Map)param).get("id"));
                    loadAppTab(id);
                    drawerLayout.closeDrawers();
                }
            });
        } else if (messageName.equals("changeMainTab")) {
            Utility.Log("Change main tab");
            runOnUiThread(() -> {
                loadAppTab(Configuration.shared.get("start_tab"));
                drawerLayout.closeDrawers();
            });
        } else if( messageName.equals("ProductBuyed")){
            runOnUiThread(() -> {
                loadAppTab(Configuration.shared.get("start_tab"));
                drawerLayout.closeDrawers();
                // After returning to the start tab, param is used as the edition id and opened at
                // page 0.
                if (param != null) PdfActivity.open((String) param, 0);
            });
        }
    }
    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Utility.Log("Orientation Scroll onConfiguration Changed");
        // Phones are locked to portrait, and only tablets track and broadcast orientation.
        if( !Utility.isTablet(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            // Skips when the orientation is unchanged, so each change is broadcast once.
            if (newConfig.orientation == orientation) {
                return;
            }
            // When the system reports no orientation, it is derived from the display size. For
            // example, 1280x800 gives landscape and 800x1280 gives portrait, and a square display
            // counts as landscape because of the >= test.
            if( newConfig.orientation == android.content.res.Configuration.ORIENTATION_UNDEFINED){
                Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
                if( display.getWidth() == display.getHeight()){
                    Utility.Log("Orientation It's Square????");
                }
                if( display.getWidth() >= display.getHeight()){
                    Utility.Log("Orientation It's force landscape");
                    orientation = android.content.res.Configuration.ORIENTATION_LANDSCAPE;
                    MessageHandlerManager.sharedManager().sendMessage("orientationChange", android.content.res.Configuration.ORIENTATION_LANDSCAPE, this );
                } else {
                    Utility.Log("Orientation It's force portrait");
                    orientation = android.content.res.Configuration.ORIENTATION_PORTRAIT;
                    MessageHandlerManager.sharedManager().sendMessage("orientationChange", android.content.res.Configuration.ORIENTATION_PORTRAIT, this );
                }
            } else if (newConfig.orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE) {
                orientation = android.content.res.Configuration.ORIENTATION_LANDSCAPE;
                Utility.Log("Orientation Landscape");
                MessageHandlerManager.sharedManager().sendMessage("orientationChange", android.content.res.Configuration.ORIENTATION_LANDSCAPE, this );

            } else if (newConfig.orientation == android.content.res.Configuration.ORIENTATION_PORTRAIT) {
                orientation = android.content.res.Configuration.ORIENTATION_PORTRAIT;
                Utility.Log("Orientation Portrait");
                MessageHandlerManager.sharedManager().sendMessage("orientationChange", android.content.res.Configuration.ORIENTATION_PORTRAIT, this );

            }
        }
    }

    @Override
    protected void onDestroy() {
        // Stops message delivery and the connectivity receiver before the activity is torn down.
        MessageHandlerManager.sharedManager().removeListener(this);
        unregisterReceiver(networkChangeReceiver);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        Utility.Log(" CURRENT TAB " +currentTab+" - " + Configuration.shared.get("start_tab"));
        // Back closes the overlay first, then goes back in web history, then exits on the start
        // tab (or when no tab was ever loaded), and otherwise returns to the start tab.
        if( overlayView != null){
            removeOverlayView();
        }  else if( webAppView != null && webAppView.getWeb() != null && webAppView.getWeb().web != null && webAppView.getWeb().web.canGoBack()){
            webAppView.getWeb().web.goBack();
        } else if( currentTab == null || currentTab.equalsIgnoreCase(ApiUtils.getString(Configuration.shared.get("start_tab")))){
            super.onBackPressed();
        } else {
            loadAppTab(ApiUtils.getString(Configuration.shared.get("start_tab")));
        }
    }

}
