/*
 * Shows an ad page in a WebView, with a gray background and a small spinner until the page is
 * ready. This happens only when the map's "type" is not "dfp"; for "dfp" no child views are built
 * and adv stays null, so setSize, loadUrl, showloader and the WebView teardown all do nothing. The
 * constructor builds the WebView hidden, adds the spinner and calls loadUrl. The WebViewClient
 * then reveals the page 500 ms after a finished non-blank load, and an error brings the loader
 * back. The loading flag is shared by loadUrl, the client callbacks and showloader, and it blocks
 * a new load while one is running.
 */
package com.dravato.vnp2;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.util.Map;

import manage.ApiUtils;
import manage.Utility;
import manage.gui.UIView;
import manage.message.MessageHandlerManager;
import manage.message.MessageReceiver;
import manage.network.NetworkChangeReceiver;

public class AdvView extends UIView implements MessageReceiver {

    ProgressBar pbar;
    /**
     * True from the moment loadUrl issues a load until the delayed reveal or onReceivedError
     * clears it; while it is true, loadUrl does nothing.
     */
    boolean loading;
    /**
     * The ad's own URL. Navigation to any other URL is sent to WebViewActivity instead of
     * replacing the ad.
     */
    String advUrl;
    WebView adv;
    public AdvView(Context context, Map data) {
        super(context);
        setBackgroundColor(Color.WHITE);
        setId(Utility.getNextViewId());
        MessageHandlerManager.sharedManager().listenToMessage("ConnectionPaused", this);
        MessageHandlerManager.sharedManager().listenToMessage("ConnectionResumed", this);
        String type = ApiUtils.getString(data.get("type"));
        ApiUtils.getDouble(data.get("height"));
        if( type.equalsIgnoreCase("dfp")){
            ApiUtils.getDouble(data.get("width")).intValue();
            ApiUtils.getString(((Map)data.get("data")).get("source"));
        } else {
            // For non-"dfp" ads, data must hold a nested "data" map whose "url" becomes advUrl.
            String url = ApiUtils.getString(((Map) data.get("data")).get("url"));
            adv = new WebView(getContext());
            RelativeLayout.LayoutParams web_size = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            adv.setLayoutParams(web_size);
            addView(adv);
            adv.setBackgroundColor(Color.WHITE);
            // Kept hidden until a load finishes, so the gray background and spinner show in its
            // place.
            adv.setVisibility(View.GONE);
            setBackgroundColor(Color.GRAY);
            advUrl = url;
            pbar = new ProgressBar(getContext(),null, android.R.attr.progressBarStyleSmallInverse);

            adv.setScrollbarFadingEnabled(true);
            adv.setVerticalScrollBarEnabled(false);
            adv.getSettings().setJavaScriptEnabled(true);
            adv.getSettings().setLoadsImagesAutomatically(true);
            adv.getSettings().setAllowFileAccess(true);
            adv.getSettings().setSaveFormData(false);
            adv.getSettings().setDomStorageEnabled(true);
            if( getContext() != null && getContext().getCacheDir() != null) {
                getContext().getCacheDir().getAbsolutePath();
            }
            adv.getSettings().setAllowFileAccess(true);
            adv.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            adv.setWebViewClient(new WebViewClient() {

                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    Utility.Log("Adv url " + url +" - " + advUrl);
                    // A link inside the ad that leads elsewhere opens in WebViewActivity and is
                    // cancelled here, so the ad stays on its page. Returning false for advUrl
                    // itself lets the WebView load it normally.
                    if (url != null && !url.equalsIgnoreCase(advUrl)) {
                        Intent intent = new Intent(view.getContext(), WebViewActivity.class);
                        intent.putExtra("url", url);
                        view.getContext().startActivity(intent);
                        return true;
                    }
                    return false;
                }
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    Utility.Log("Adv start " + url);
                }
                @Override
                public void onPageFinished(WebView view, String url) {
                    // about:blank is loaded before every reload to clear the previous ad, so its
                    // finish must not reveal the empty page; nor may the finish of a load that
                    // failed, since onReceivedError has already cleared loading.
                    if (loading && !url.equalsIgnoreCase("about:blank")) {
                        // Loading stays true during the 500 ms wait, so a loadUrl call in that gap
                        // cannot start a second load before the reveal.
                        view.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                adv.setVisibility(View.VISIBLE);
                                pbar.setVisibility(View.GONE);
                                setBackgroundColor( Color.WHITE);
                                loading = false;
                            }
                        }, 500);
                    }
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    Utility.Log("ADV VIEW ERROR!!!");
                    // Clearing the flag lets the next loadUrl retry, for example the one that
                    // ConnectionResumed triggers.
                    loading = false;
                    showloader();
                }
            });
            RelativeLayout.LayoutParams p_bar = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            p_bar.addRule(RelativeLayout.CENTER_VERTICAL);
            pbar.setLayoutParams(p_bar);
            addView(pbar);
            pbar.setVisibility(View.VISIBLE);
            loadUrl();
        }
    }
    /**
     * Replaces the full-size layout with a fixed pixel size centered in this view. The spinner
     * keeps its own layout.
     */
    public void setSize( int width, int height) {
        if( adv != null) {
            RelativeLayout.LayoutParams web_size = new RelativeLayout.LayoutParams(width, height);
            web_size.addRule(RelativeLayout.CENTER_IN_PARENT);
            adv.setLayoutParams(web_size);

        }
    }
    /**
     * When offline, no load is issued and loading stays false, but the loader is still shown, so a
     * later ConnectionResumed can start the load. When online, about:blank is loaded first to wipe
     * the old ad, and then advUrl is loaded.
     */
    public void loadUrl(){
        if( adv != null && !loading ) {
            if (NetworkChangeReceiver.isOnline) {
                adv.stopLoading();
                adv.destroyDrawingCache();
                adv.loadUrl("about:blank");
                adv.loadUrl(advUrl);
                loading = true;
            }
            showloader();
        }
    }
    private void showloader(){
        if( adv != null) {
            adv.setVisibility(View.GONE);
            pbar.setVisibility(View.VISIBLE);
            setBackgroundColor( Color.GRAY);
        }
    }
    @Override
    public void removeFromSuperView() {
        // Unregistered before detaching so ConnectionResumed no longer triggers loadUrl on a
        // removed view; the detached WebView is then destroyed.
        MessageHandlerManager.sharedManager().removeListener(this);
        super.removeFromSuperView();
        if( adv != null) adv.destroy();
    }

    @Override
    public void messageReceived(Object sender, String messageName, Object param) {
        // Retries the ad when the connection returns; loadUrl ignores the retry if a load is
        // already running.
        if( messageName.equals("ConnectionResumed")){
            loadUrl();
        } else if( messageName.equals("ConnectionPaused")){
        }
    }
}
