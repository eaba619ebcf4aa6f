/*
 * Splash and update screen: a white view with a centered splash image and a horizontal progress
 * bar near the bottom. loadView builds these views and, once configuration has loaded, applies the
 * splash image and theme colors. loadUpdates chains routing info, configuration, language and
 * resources, moving the bar to 5, 10 and 15 and then from 20 to 100 as resources download. load
 * then opens AppViewActivity and finishes the launching activity.
 */
package com.dravato.vnp2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.HashMap;

import manage.ApiUtils;
import manage.Resources;
import manage.Utility;
import manage.components.RelativeHelper;
import manage.gui.UIView;

public class Updater extends UIView {
    ProgressBar progress;
    ImageView splash_main;
    public Updater(Context context) {
        super(context);
    }

    @Override
    public void loadView() {
        super.loadView();
        setBackgroundColor(Color.WHITE);

        splash_main = new ImageView(getContext());
        splash_main.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT));
        // The image box is 80% of screen width and 30% of screen height.
        RelativeHelper.setSize(splash_main, Utility.getScreenPercentWidth(0.8f), Utility.getScreenPercentHeight(0.3f), true);
        RelativeHelper.center(splash_main);
        splash_main.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(splash_main);

        progress = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleHorizontal);
        RelativeLayout.LayoutParams p_progress = new RelativeLayout.LayoutParams(
                Utility.getScreenPercentWidth(0.8f),
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        p_progress.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        p_progress.addRule(RelativeLayout.CENTER_HORIZONTAL);
        // The bottom margin is 20% of screen height, lifting the bar well above the bottom edge;
        // side margins are 20 after unit conversion.
        p_progress.setMargins((int)Utility.convertPxToDpi(20),0,(int)Utility.convertPxToDpi(20), (int)(Utility.getScreenHeight(getContext())*0.2));
        progress.setLayoutParams(p_progress);
        progress.setProgress(0);
        addView(progress);

        // Uses the downloaded "splashscreen" image when Resources has one; otherwise it falls back
        // to the bundled startlogo.
        Configuration.shared.loadConfiguration(data -> {
            if(Resources.shared.exitsImage("splashscreen")) {
                splash_main.setImageDrawable(Resources.shared.getImage("splashscreen"));
            } else {
                splash_main.setImageResource(R.drawable.startlogo);
            }
            Utility.Log("COLOR: " + ApiUtils.getString(Configuration.shared.theme.get("color_splashscreen_background")));
            // Each color is applied only when Theme.get gives a non-null value for its key.
            if(Theme.get("color_splashscreen_background") != null) {
                setBackgroundColor(Theme.color("color_splashscreen_background"));
            }
            if(Theme.get("color_splashscreen_progress") != null) {
                // MULTIPLY blends the theme color into the bar's progress drawable.
                progress.getProgressDrawable().setColorFilter(Theme.color("color_splashscreen_progress"), PorterDuff.Mode.MULTIPLY);
            }
        }, true);
    }

    int allDownload = 0;
    HashMap temp_response;
    String tmp_timestamp;
    ArrayList tabs;
    ArrayList<HashMap<String, String>> resources;
    public void loadUpdates() {
        Utility.Log("LOAD UPDATES");
        // Resource download fills the last 80% of the bar
        Resources.shared.updateCallback = percent -> {
            Utility.Log("PERCENTAGE " + percent);
            // Multiplying before dividing keeps integer precision. For example, percent 50 gives
            // 20 + 4000/100 = 60, percent 100 gives 100, and percent 1 gives 20 + 80/100 = 20.
            progress.setProgress(20 + (percent*80/100));
        };
        // Each step starts inside the previous step's callback, so the order is routing,
        // configuration, language, then resources. The values passed to these callbacks are
        // ignored, so load runs once the resources callback fires, whatever it reports.
        Configuration.shared.getAppRoutingInfo(status ->{
            progress.setProgress(5);
            Configuration.shared.loadConfiguration(data -> {
                progress.setProgress(10);
                Configuration.shared.loadLanguage(language -> {
                    progress.setProgress(15);
                    Configuration.shared.loadResources(loaded -> load());
                });
            });
        });
    }

    public void load() {
        // Work is posted to the UI thread because it starts an activity from a loader callback.
        // The launching activity is finished after AppViewActivity starts, so Back does not return
        // to it.
        Utility.mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Activity launcher = Utility.mainActivity;
                Utility.mainActivity.startActivity(new Intent(Utility.mainActivity,AppViewActivity.class));
                launcher.finish();

            }
        });
    }

}
