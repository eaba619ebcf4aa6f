/*
 * Shows a dimmed full-screen layer with a centred web view that loads the "url" entry of
 * overlayData. The web view is 90% of the screen width and 70% of its height. A round close button
 * straddles the web view's top-right corner and is shown only when "closable" is true. Tapping it
 * removes the overlay through AppViewActivity.shared. An http or https link opens in
 * WebViewActivity and also removes the overlay.
 */
package com.dravato.vnp2;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.RelativeLayout;

import java.util.Map;

import manage.ApiUtils;
import manage.Utility;
import manage.components.RelativeHelper;
import manage.gui.UIView;

public class OverlayView extends UIView {
    Web web;
    Map overlayData;
    private ButtonCircleImage button_close;

    public OverlayView(Context context, Map overlayData) {
        super(context);

        this.overlayData = overlayData;
        setBackgroundColor(Color.BLACK);
        // Alpha 40 out of 255 gives a black layer of about 16% opacity over the content
        // underneath.
        getBackground().setAlpha(40);

        this.setLayoutParams(RelativeHelper.fill());

        web = new Web(context);
        this.addView(web);
        web.setLayoutParams(new RelativeLayout.LayoutParams(Utility.getScreenPercentWidth(0.9F), Utility.getScreenPercentHeight(0.7F)));
        RelativeHelper.center(web);
        web.loadWebApp(ApiUtils.getString(overlayData.get("url")));

        // Button diameter: 45 on tablets, 35 on phones. The same value sets the offsets below.
        Double icon_size = (Utility.isTablet(getContext()) ? 45. : 35.);
        button_close = new ButtonCircleImage(getContext(), "topbar.close", icon_size);


        // Only the button's visibility depends on "closable"; it is positioned and given a
        // listener either way.
        if(ApiUtils.getBoolean(overlayData.get("closable"))) {
            this.addView(button_close);
        }

        RelativeHelper.alignMarginTop(button_close, web);
        RelativeHelper.alignMarginRight(button_close, web);

        // Negative margins of half the icon size centre the button on the web view's corner. For
        // 35 the margin is -17, because the int cast truncates -17.5.
        RelativeHelper.marginTop(button_close, (int) -(icon_size/2));
        RelativeHelper.marginRight(button_close, (int) -(icon_size/2));

        button_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppViewActivity.shared.removeOverlayView();
            }
        });



        web.overrideUrlDelegate = new Web.UrlOverride() {
            @Override
            public boolean override(String url) {
                // The "http" prefix matches both http and https. Any other URL returns false and
                // is left to the web view.
                if (url != null && url.startsWith("http")) {
                    Intent intent = new Intent(OverlayView.this.getContext(), WebViewActivity.class);
                    intent.putExtra("url", url);
                    OverlayView.this.getContext().startActivity(intent);
                    AppViewActivity.shared.removeOverlayView();
                    return true;
                }
                return false;
            }
        };
    }

}
