/*
 * Full-screen loading screen. It shows a centered logo, a loading label under it and a small
 * animated GIF indicator pinned to the bottom, with colors, text and font size read from
 * Versioning.getIstance(). The constructor starts the indicator and removeFromSuperView stops it
 * before detaching, so the view should leave through that method. While attached, the view takes
 * every touch.
 */
package manage.gui;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dravato.vnp2.R;

import manage.Utility;
import manage.Versioning;
import manage.components.Style;
import manage.gif.GifDecoderView;

public class LoaderView extends UIView {
    public LoaderView(Context context) {
        super(context);

        this.setBackgroundColor(Utility.convertHexToColor(Versioning.getIstance().getValue("loader_background")));

        // Set logo ..
        ImageView logo = new ImageView(getContext());
        logo.setImageResource(R.drawable.startlogo);
        logo.setId(Utility.getNextViewId());

        // Tablets keep the logo at its own size. Other devices stretch it to full width with a
        // fixed height of convertPxToDpi(60), and FIT_CENTER scales the bitmap into that box.
        RelativeLayout.LayoutParams p_image = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        if (!Utility.isTablet(getContext())) {
            p_image = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    (int)Utility.convertPxToDpi(60));
        }
        // The negative top margin lifts the centered logo by 30 sp (converted to pixels), which
        // makes room for the label placed under it.
        p_image.setMargins(0, -Utility.convertSpToPx(30), 0, 0);
        p_image.addRule(RelativeLayout.CENTER_IN_PARENT);
        logo.setLayoutParams(p_image);
        addView(logo);
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);

        // Loading text
        TextView label = new TextView(getContext());
        label.setText(Versioning.getIstance().getValue("lang_loading"));
        RelativeLayout.LayoutParams p_label = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        p_label.setMargins(0, (int) Utility.convertPxToDpi(10), 0, 0);
        p_label.addRule(RelativeLayout.CENTER_HORIZONTAL);
        p_label.addRule(RelativeLayout.BELOW, logo.getId());
        label.setLayoutParams(p_label);
        Typeface tf = Style.getFontBold();
        label.setTypeface(tf);
        // Integer.parseInt throws NumberFormatException if the configured size is not a plain
        // decimal integer.
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, Integer.parseInt(Versioning.getIstance().getValue("loader_font_size", "17")));
        label.setTextColor(Utility.convertHexToColor(Versioning.getIstance().getValue("loader_font_color", "FFFFFF")));
        addView(label);

        // Animated loading indicator
        animated = new GifDecoderView(getContext());
        // The indicator is 40 by 40 units after conversion, centered horizontally and 25 converted
        // units above the bottom edge.
        RelativeLayout.LayoutParams p_animated = new RelativeLayout.LayoutParams((int) Utility.convertPxToDpi(40), (int) Utility.convertPxToDpi(40));
        p_animated.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        p_animated.addRule(RelativeLayout.CENTER_HORIZONTAL);
        p_animated.setMargins(0,0,0,(int) Utility.convertPxToDpi(25));
        animated.startAnimation();
        animated.setLayoutParams(p_animated);
        addView(animated);
    }

    /**
     * Kept as a field so removeFromSuperView can stop the animation the constructor started.
     */
    GifDecoderView animated;

    @Override
    public void removeFromSuperView() {
        if (animated != null) {
            animated.stopAnimation();
        }
        super.removeFromSuperView();
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    /**
     * Returning true takes every touch, so views beneath the loader get none while it is attached.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }
}
