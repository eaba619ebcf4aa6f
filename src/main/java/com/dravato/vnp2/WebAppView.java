/*
 * A controller screen that fills its area with a Web view under a navigation bar holding a
 * circular menu button at the left and a logo image. The load methods set init arguments on the
 * Web and then delegate to it, and the Web holds only a weak reference back to this controller.
 * showCloseButton swaps the menu button for a close button that runs a given Runnable. showAdv
 * inserts an AdvView at the top or bottom when the device is online and repositions the Web around
 * it.
 */
package com.dravato.vnp2;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.RelativeLayout;

import java.lang.ref.WeakReference;
import java.util.Map;

import manage.ApiUtils;
import manage.Resources;
import manage.Utility;
import manage.components.RelativeHelper;
import manage.gui.UIViewBaseController;
import manage.message.MessageHandlerManager;
import manage.network.NetworkChangeReceiver;

public class WebAppView extends UIViewBaseController {
    /**
     * Created in create and set to null by clear; every other method dereferences it, so none may
     * be called after clear.
     */
    private Web web;
    private AdvView advView;
    public PopupContentView popupContentView;
    public WebViewActivity webViewActivity;
    /**
     * Records the last value passed to showTopBar.
     */
    public boolean topBarToShow = false;
    public ButtonCircleImage buttonCircleImage;


    public WebAppView(Context context) {
        super(context, null);
        create();
    }

    public void create() {
        web = new Web(getContext());
        web.setId(Utility.getNextViewId());
        // A weak reference, so the Web's link back does not by itself keep this controller
        // reachable.
        web.webAppViewWeakReference = new WeakReference<>(this);
        web.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT));
        getView().addView(web);

        // Clicking sends a "showMenu" message with no payload through the shared message manager.
        buttonCircleImage = new ButtonCircleImage(getContext(), "topbar.menu",50d);

        buttonCircleImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                MessageHandlerManager.sharedManager().sendMessage("showMenu", null, null);
            }
        });


        buttonCircleImage.disableClickEffect = true;
        // Normal state uses color_text_primary and selected state uses color_primary; refresh
        // applies them after both are set.
        buttonCircleImage.normal_color = Theme.color("color_text_primary");
        buttonCircleImage.selected_color = Theme.color("color_primary");
        buttonCircleImage.refresh();

        getNavigationBar().addView(buttonCircleImage);
        RelativeHelper.alignLeft(buttonCircleImage);
        RelativeHelper.marginLeft(buttonCircleImage, 10);
        RelativeHelper.centerVertical(buttonCircleImage);
        // The logo area is 60% of screen width and 45 high after unit conversion, and it shows the
        // "logo" image.
        getNavigationBar().enableImage(Utility.getScreenPercentWidth(0.6f), Utility.convertPxToDpiInt(45));
        getNavigationBar().getImage().setImageDrawable(Resources.shared.getImage("logo"));

    }

    public Web getWeb() {return web;}
    public void clear() {
        web.clear();
        web = null;
    }

    /**
     * initArgs is assigned before the load starts; loadWeb below leaves initArgs as it was.
     */
    public void loadWebApp(String url, final Map<String, String> args) {
        Utility.Log("LOAD WEB APP " + url);
        web.initArgs = args;
        web.loadWebApp(url);
    }
    public void loadLocalApp(String name, final Map<String, String> args) {
        web.initArgs = args;
        web.loadLocalApp(name);
    }
    public void loadWeb(String url) {
        web.loadWeb(url);
    }

    public void showTopBar(Boolean show) {
        topBarToShow = show;
        if(show) enableNavigationBar();
        else disableNavigationBar();
    }
    /**
     * Any exception from removing the current button is ignored, for example when it is not
     * attached. The field is then replaced, so later code works on the close button, which is
     * white when normal and color_button_png when selected.
     */
    public void showCloseButton(Runnable runnable) {
        enableNavigationBar();
        try {
            buttonCircleImage.removeFromSuperView();
        } catch (Exception e){}
        buttonCircleImage = new ButtonCircleImage(getContext(), "topbar.close", 30d);
        buttonCircleImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                runnable.run();
            }
        });
        buttonCircleImage.selected_color = Theme.color("color_button_png");
        buttonCircleImage.normal_color = Color.WHITE;
        buttonCircleImage.refresh();
        getNavigationBar().addView(buttonCircleImage);
        RelativeHelper.alignLeft(buttonCircleImage);
        RelativeHelper.marginLeft(buttonCircleImage, 10);
        RelativeHelper.centerVertical(buttonCircleImage);
        getNavigationBar().enableImage(Utility.getScreenPercentWidth(0.6f), Utility.convertPxToDpiInt(45));
        getNavigationBar().getImage().setImageDrawable(Resources.shared.getImage("logo"));

    }

    /**
     * Does nothing when offline. The "height" entry is read as a double and converted into view
     * units for the ad's height. A "position" of "bottom" (in any case) pins the ad to the bottom
     * and gives the Web a bottom margin of the same height; a missing or other position places the
     * Web below the ad.
     */
    public void showAdv(Map adv) {
        if(NetworkChangeReceiver.isOnline) {
            advView = new AdvView(getContext(), adv);
            getView().addView(advView);
            int height = Utility.convertPxToDpiInt(ApiUtils.getDouble(adv.get("height")).floatValue());

            advView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, height));
            if(adv.get("position") != null && ApiUtils.getString(adv.get("position")).equalsIgnoreCase("bottom")) {
                RelativeHelper.alignBottom(advView);
                RelativeHelper.marginBottom(web, height, true);
            } else{
                RelativeHelper.below(web, advView);
            }
        }

    }
}
