/*
 * A full-screen activity that shows the URL from the "url" intent extra in a WebAppView. It
 * displays the top bar, hides the menu button, and adds a close image button at the left that
 * finishes the activity. The current orientation is kept in a static field, and an
 * "orientationChange" message is sent when it switches between landscape and portrait.
 */
package com.dravato.vnp2;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import manage.Resources;
import manage.Utility;
import manage.message.MessageHandlerManager;

public class WebViewActivity extends Activity {
    WebAppView webAppView;
    /**
     * Shared across instances; starts as UNDEFINED, is set in onCreate, and is updated in
     * onConfigurationChanged.
     */
    public static int orientation = android.content.res.Configuration.ORIENTATION_UNDEFINED;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before setContentView, which is why the window is
        // configured first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        // On API 28 and later, lets content extend into a display cutout on the short edges.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            getWindow().getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;

        orientation = getResources().getConfiguration().orientation;
        String url = getIntent().getStringExtra("url");
        // Both branches below load url through loadWeb; nativeApp only selects the log message.
        Boolean nativeApp = getIntent().getBooleanExtra("nativeApp",false);

        webAppView = new WebAppView(this);
        webAppView.setId(Utility.getNextViewId());
        webAppView.webViewActivity = this;
        setContentView(webAppView);
        // The menu button that create added is hidden, and a "topbar.close" image button is added
        // in its place.
        webAppView.buttonCircleImage.setVisibility(View.GONE);
        webAppView.getNavigationBar().addImageButton(RelativeLayout.ALIGN_PARENT_LEFT, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        }, Resources.shared.getImage("topbar.close"));
        webAppView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        if(nativeApp){
            Utility.Log("LOADING NATIVE APP");
            webAppView.loadWeb(url);
        }else{
            Utility.Log("NOT LOADING NATIVE APP");
            webAppView.loadWeb(url);
        }

        webAppView.showTopBar(true);
    }

    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Checks the orientation of the screen
        if(newConfig.orientation == orientation) return;
        // Returns before doing anything when the orientation is unchanged. Moving from portrait to
        // landscape stores LANDSCAPE and then sends it with this activity as the third argument.
        // Values other than landscape or portrait match neither branch, leaving the stored
        // orientation as it was.
        if (newConfig.orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE) {
            Utility.Log("Orientation Landscape Refresh");
            orientation = android.content.res.Configuration.ORIENTATION_LANDSCAPE;
            MessageHandlerManager.sharedManager().sendMessage("orientationChange", android.content.res.Configuration.ORIENTATION_LANDSCAPE, this);
        } else if (newConfig.orientation == android.content.res.Configuration.ORIENTATION_PORTRAIT){
            orientation = android.content.res.Configuration.ORIENTATION_PORTRAIT;
            MessageHandlerManager.sharedManager().sendMessage("orientationChange", android.content.res.Configuration.ORIENTATION_PORTRAIT, this);
        }
    }

}
