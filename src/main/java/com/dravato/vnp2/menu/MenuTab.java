/*
 * Builds its buttons once, in the constructor, from Configuration.shared.getTabs(), so tabs
 * received later appear only in a new MenuTab. A button's position in the buttons list is its
 * tab's index in the configuration list. A tap first marks that button as selected and then calls
 * the listener. Before any tap, the first button is the selected one.
 */
package com.dravato.vnp2.menu;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dravato.vnp2.Configuration;
import com.dravato.vnp2.Theme;

import java.util.ArrayList;
import java.util.Map;

import manage.ApiUtils;
import manage.Utility;
import manage.gui.UIView;

/**
 * Side menu of the Container: a column, as wide as the content slides aside, with one button per
 * tab of the configuration. A tap reports the tab's index to the listener.
 */
public class MenuTab extends UIView {
    /**
     * Must not be null, since every tap calls it.
     */
    private changeTabListener listener;
    /**
     * Kept in tab order, so an index given to refreshTab matches the index the listener receives.
     */
    private ArrayList<TextView> buttons = new ArrayList<>();

    public MenuTab(Context context, changeTabListener listener) {
        super(context);
        this.listener = listener;

        // 65 matches the distance Container slides the content to reveal the menu.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) Utility.convertPxToDpi(65), RelativeLayout.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        setLayoutParams(params);
        setBackgroundColor(Color.WHITE);

        LinearLayout column = new LinearLayout(getContext());
        column.setOrientation(LinearLayout.VERTICAL);
        column.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        addView(column);

        int index = 0;
        // With no tabs the column stays empty and refreshTab(0) changes nothing.
        for (Object tab : Configuration.shared.getTabs()) {
            // Copied to a final local, so each click listener keeps its own index rather than the
            // loop counter.
            final int tabIndex = index;
            TextView button = new TextView(getContext());
            // Each button is 65 high, making it square within the 65-wide column.
            button.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) Utility.convertPxToDpi(65)));
            button.setGravity(Gravity.CENTER);
            button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            button.setText(tabTitle((Map) tab));
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    refreshTab(tabIndex);
                    MenuTab.this.listener.tabChanged(tabIndex);
                }
            });
            column.addView(button);
            buttons.add(button);
            index++;
        }

        refreshTab(0);
    }

    /**
     * The title the tab passes to its web app, or its id when it has none.
     */
    private String tabTitle(Map tab) {
        Object args = tab.get("args");
        // A "title" inside "args" wins. For example, {id: "news", args: {title: "News"}} shows
        // News, while {id: "news"} shows news.
        if (args instanceof Map && ((Map) args).get("title") != null) {
            return ApiUtils.getString(((Map) args).get("title"));
        }
        return ApiUtils.getString(tab.get("id"));
    }

    /**
     * Marks the button at index as the selected one and all others as not selected.
     */
    public void refreshTab(int index) {
        for (int i = 0; i < buttons.size(); i++) {
            TextView button = buttons.get(i);
            // An index outside the list deselects every button and paints all of them in
            // color_text_primary.
            button.setSelected(i == index);
            button.setTextColor(i == index ? Theme.color("color_primary") : Theme.color("color_text_primary"));
        }
    }

    /**
     * Receives the index of the tapped tab, after the buttons have been repainted for it.
     */
    public interface changeTabListener {
        void tabChanged(int index);
    }
}
