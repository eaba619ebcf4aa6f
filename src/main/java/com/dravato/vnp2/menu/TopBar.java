/*
 * Builds the strip shown across the top of a page: a RelativeLayout as wide as its parent and as
 * tall as the given pixel height, filled with the topbar_color setting read through Versioning. On
 * phones it also places a white bars icon at its left edge, vertically centred, whose tap sends a
 * showMenu message with no payload through MessageHandlerManager.
 */
package com.dravato.vnp2.menu;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;

import manage.Utility;
import manage.Versioning;
import manage.message.MessageHandlerManager;

/**
 * Full-width bar of a fixed height at the top of a page, in the topbar_color. On phones it holds
 * the button that slides the side menu open.
 */
public class TopBar extends RelativeLayout {
    public TopBar(Context context, int height) {
        super(context);

        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        // getColorValue parses the stored hex text with Color.parseColor, so a missing or
        // malformed topbar_color throws here and the bar is not built.
        setBackgroundColor(Versioning.getIstance().getColorValue("topbar_color"));

        // Tablets always show the menu, so only phones get the button.
        if (!Utility.isTablet(getContext())) {
            ImageView b_menu = new ImageView(getContext());
            b_menu.setScaleType(ImageView.ScaleType.FIT_CENTER);
            b_menu.setImageDrawable(new IconDrawable(getContext(), FontAwesomeIcons.fa_bars).color(Color.WHITE).sizeDp(24));
            // The box is 24dp square, converted to pixels, matching the 24dp icon so FIT_CENTER
            // leaves it unscaled; at density 2.0 the box is 48px with a 20px left margin.
            RelativeLayout.LayoutParams b_menu_layout = new RelativeLayout.LayoutParams((int) Utility.convertPxToDpi(24), (int) Utility.convertPxToDpi(24));
            b_menu_layout.setMargins((int) Utility.convertPxToDpi(10), 0, 0, 0);
            b_menu_layout.addRule(RelativeLayout.CENTER_VERTICAL);
            b_menu.setLayoutParams(b_menu_layout);
            b_menu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Container listens to this message and slides the content aside.
                    MessageHandlerManager.sharedManager().sendMessage("showMenu", null, null);
                }
            });
            addView(b_menu);
        }
    }
}
