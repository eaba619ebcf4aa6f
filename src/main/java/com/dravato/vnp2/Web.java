/*
 * Builds one WebView filling this layout, with JavaScript, DOM storage and file access on, and
 * bridges page calls back into the app. Calls to the "app" object arrive off the UI thread and are
 * posted to the main looper. Most go out as named messages through MessageHandlerManager with this
 * Web as sender, while openEdition, login and close act directly. initArgs is read whenever a page
 * asks for it or finishes loading, so set it before loading for the first page to see it.
 */
package com.dravato.vnp2;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import com.artifex.mupdfdemo.PdfActivity;

import manage.Resources;
import manage.UserData;
import manage.Utility;
import manage.message.MessageHandlerManager;
import manage.server.GsonWrapper;

/**
 * Full-size WebView host for web apps and plain pages. Pages reach the app through the "app"
 * JavaScript object, and web apps find their arguments in app.getInitArgs() (JSON text) or, once
 * the page has loaded, in window.initArgs.
 */
public class Web extends RelativeLayout {

    /**
     * Decides whether a link is handled by the app (true) instead of loading in the web view.
     */
    public interface UrlOverride {
        boolean override(String url);
    }

    public WebView web;
    /**
     * Held weakly, so the bridge does not keep a removed WebAppView alive; once that view is gone,
     * close only logs.
     */
    public WeakReference<WebAppView> webAppViewWeakReference;
    public Map initArgs;
    /**
     * With no delegate, every link loads in the web view itself.
     */
    public UrlOverride overrideUrlDelegate;

    public Web(Context context) {
        super(context);
        // An id lets RelativeLayout rules of the host (OverlayView's close button) refer to it.
        setId(Utility.getNextViewId());
        web = new WebView(context);
        web.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT));
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setDomStorageEnabled(true);
        // Local apps are unpacked files opened through file:// URLs.
        web.getSettings().setAllowFileAccess(true);
        // Registered before any load, so the first page already finds the "app" object.
        web.addJavascriptInterface(new AppBridge(), "app");
        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true cancels the load in the web view, leaving the link to the
                // delegate.
                return overrideUrlDelegate != null && overrideUrlDelegate.override(url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Runs after every finished page, including later navigations, so each page gets
                // the current initArgs inserted as a JavaScript object literal.
                view.evaluateJavascript("window.initArgs = " + initArgsJson() + ";", null);
            }
        });
        addView(web);
    }

    public void loadWebApp(String url) {
        // Behaves the same as loadWeb; both load the URL as given.
        web.loadUrl(url);
    }

    /**
     * Opens the index.html of an app unpacked by Resources; does nothing when the app is not there.
     */
    public void loadLocalApp(String name) {
        File app = Resources.shared.getApp(name);
        // A name Resources does not know gives null, and the view keeps whatever it showed before.
        if (app != null) {
            loadWebApp(Uri.fromFile(new File(app, "index.html")).toString());
        }
    }

    public void loadWeb(String url) {
        web.loadUrl(url);
    }

    /**
     * Stops and destroys the web view; web is null afterwards.
     */
    public void clear() {
        // Loading is stopped and the bridge removed before destroy, so no late page call reaches
        // the app through this view.
        web.stopLoading();
        web.removeJavascriptInterface("app");
        removeView(web);
        web.destroy();
        // Later loads or a second clear would dereference null, so a cleared Web must not be
        // reused.
        web = null;
    }

    private String initArgsJson() {
        // Without initArgs, pages get an empty object "{}" rather than null.
        return GsonWrapper.get().toJson(initArgs != null ? initArgs : new HashMap());
    }

    /**
     * JavaScript calls arrive on a background thread; their work is posted to the UI thread.
     */
    private void onUiThread(Runnable runnable) {
        // Posting to the main looper runs the work on the UI thread in the order the calls were
        // posted.
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    private void send(String message, Object param) {
        // The message name is what receivers listen for, and this Web is passed along as the
        // sender.
        onUiThread(() -> MessageHandlerManager.sharedManager().sendMessage(message, param, Web.this));
    }

    /**
     * The "app" object of the pages.
     */
    public class AppBridge {

        @JavascriptInterface
        public String getInitArgs() {
            return initArgsJson();
        }

        @JavascriptInterface
        public void showMenu() {
            send("showMenu", null);
        }

        @JavascriptInterface
        public void hideMenu() {
            send("hideMenu", null);
        }

        @JavascriptInterface
        public void changeTab(String id) {
            Map<String, String> param = new HashMap<>();
            param.put("id", id);
            // The tab id travels in a one-entry map under "id".
            send("changeTab", param);
        }

        @JavascriptInterface
        public void changeMainTab() {
            send("changeMainTab", null);
        }

        @JavascriptInterface
        public void showFirstTab() {
            send("showFirstTab", null);
        }

        /**
         * While true, the back key is handed to the pages as KEY_BACK_PRESS instead of leaving.
         */
        @JavascriptInterface
        public void stopExit(boolean stop) {
            send("STOP_EXIT", stop);
        }

        /**
         * Opens the edition in the reader at the page (an index, as in a deep link).
         */
        @JavascriptInterface
        public void openEdition(String id, int page) {
            // Posted like the messages, because page calls do not arrive on the UI thread.
            onUiThread(() -> PdfActivity.open(id, page));
        }

        /**
         * A web app that has logged a user in hands over the token: it is saved (headers refreshed)
         * and the user refreshed as at start, logged out again when the server does not know it.
         */
        @JavascriptInterface
        public void login(String token) {
            onUiThread(() -> {
                // Saved before the update, so the refresh runs with the new token. A null answer
                // is taken as the server not knowing it and logs the user out.
                UserData.saveApiToken(token);
                UserData.update(data -> {
                    if (data != null) {
                        UserData.save(data);
                    } else {
                        UserData.logout();
                    }
                });
            });
        }

        /**
         * Closes the popup or the activity showing this web app.
         */
        @JavascriptInterface
        public void close() {
            onUiThread(() -> {
                // The reference may be empty once the WebAppView is gone.
                WebAppView webAppView = webAppViewWeakReference != null ? webAppViewWeakReference.get() : null;
                if (webAppView == null) {
                    Utility.Log("NOTHING TO CLOSE");
                } else if (webAppView.popupContentView != null) {
                    // The popup of a web app that is being used is the newest one, the one
                    // dismiss() removes.
                    PopupContentView.dismiss();
                } else if (webAppView.webViewActivity != null) {
                    // When neither a popup nor an activity is set, nothing is closed.
                    webAppView.webViewActivity.finish();
                }
            });
        }
    }
}
