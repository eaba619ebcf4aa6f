/*
 * A full-screen modal overlay: a black backdrop at about 30% opacity with a centered, rounded,
 * clipped box at 90% of screen width and height. Views pushed into the box form a stack, and only
 * the top one is visible. The most recently constructed instance is kept in a static field, so the
 * static dismiss, backForDismiss and isShowing methods act on it. back pops the top view and
 * reveals the one beneath it, or removes the whole popup when one or no view remains.
 */
package com.dravato.vnp2;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.core.graphics.ColorUtils;

import java.util.ArrayList;

import manage.Utility;
import manage.components.RelativeHelper;
import manage.gui.UIView;

public class PopupContentView extends UIView {

    private UIView backgroundView;
    private UIView contentView;
    /**
     * Set by every constructor call and cleared by dismiss or by back on the last view; a newer
     * popup replaces the older one here without removing it.
     */
    private static PopupContentView currentPopup;

    public PopupContentView(Context context) {
        super(context);
        currentPopup = this;
        contentView = new UIView(getContext());
        contentView.setLayoutParams(new RelativeLayout.LayoutParams(Utility.getScreenPercentWidth(0.9f), Utility.getScreenPercentHeight(0.9f)));
        RelativeHelper.center(contentView);
        setLayoutParams(RelativeHelper.fill());

        backgroundView = new UIView(getContext());
        // Alpha 76 of 255 gives roughly 30% opacity.
        backgroundView.setBackgroundColor(ColorUtils.setAlphaComponent(Color.BLACK, 76));
        addView(backgroundView);
        backgroundView.setLayoutParams(RelativeHelper.fill());

        addView(contentView);
        contentView.setCornerBackgroundRadius(Color.BLACK, Utility.convertPxToDpiInt(40));
        contentView.setClipChildren(true);
        // Consume clicks so they don't reach the views behind the popup
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });
    }

    public static void dismiss() {
        if (currentPopup != null) {
            currentPopup.removeFromSuperView();
            currentPopup = null;
        }
    }

    /**
     * Views added through addContent, ordered from bottom to top; only the last is VISIBLE, and
     * the rest are set to GONE.
     */
    private ArrayList<View> stacks = new ArrayList<>();
    /**
     * With two or more stacked views this pops one; with one or none it removes the popup
     * entirely.
     */
    public static void backForDismiss() {
        if(currentPopup != null) {
            if(currentPopup.stacks.size() > 1) {
                currentPopup.back();
            } else {
                dismiss();
            }
        }
    }

    public static boolean isShowing() {
        return currentPopup != null;
    }

    public void addContent(View view) {
        if(stacks.size() > 0) {
            // Hides the current top before the new view is stacked above it, so only one page
            // shows at a time.
            stacks.get(stacks.size() - 1).setVisibility(View.GONE);
        }
        stacks.add(view);
        view.setLayoutParams(RelativeHelper.fill());
        contentView.addView(view);
    }

    public void back()     {
        if(stacks.size() <= 1) {
            removeFromSuperView();
            if(currentPopup == this) {
                currentPopup = null;
            }
        } else {
            // This branch runs only when size is above 1, so after the removal at least one view
            // is left and the get below cannot go out of range.
            contentView.removeView(stacks.get(stacks.size() - 1));
            stacks.remove(stacks.size() - 1);
            stacks.get(stacks.size() - 1).setVisibility(View.VISIBLE);
        }
    }
}
