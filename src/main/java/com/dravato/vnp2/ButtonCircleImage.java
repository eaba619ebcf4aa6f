/*
 * A square UIView sized from a dp value, clipped to a circle, that holds a padded image whose tint
 * follows the view's state. The constructor runs in order: size, round outline, backdrop, image,
 * then a first refresh. After that, every drawable-state change (press, release, selection) calls
 * refresh again, so the tint stays in step without the owner doing anything.
 */
package com.dravato.vnp2;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.PorterDuff;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import manage.Resources;
import manage.Utility;
import manage.gui.UIView;

/**
 * Round image button of a given size in dp, on a disc of the theme's main colour. The image comes
 * from the downloaded resources and is tinted with normal_color, or with selected_color while the
 * button is selected or pressed.
 */
public class ButtonCircleImage extends UIView {
    public int normal_color = Color.WHITE;
    public int selected_color;
    /**
     * When true, pressing does not change the tint; the selected state still does.
     */
    public boolean disableClickEffect = false;

    private ImageView image;

    public ButtonCircleImage(Context context, String imageName, Double size) {
        super(context);
        // Defaults to the theme's color_button_png. An owner may overwrite it, then call refresh
        // to see the change.
        selected_color = Theme.color("color_button_png");

        // side is used as both width and height, so the oval outline below is a true circle and
        // side / 2 is its radius.
        int side = Utility.convertPxToDpiInt(size.floatValue());
        setLayoutParams(new RelativeLayout.LayoutParams(side, side));

        // The view is clipped to a circle, so the image never draws outside it.
        setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                // The oval is taken from the view's current size each time the outline is needed,
                // so it follows any later resize.
                outline.setOval(0, 0, view.getWidth(), view.getHeight());
            }
        });
        setClipToOutline(true);
        // A round backdrop in the theme's main colour, so the button shows on whatever it sits on.
        setCornerBackgroundRadius(Theme.color("color_primary"), side / 2f);

        image = new ImageView(getContext());
        image.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // One fifth of the side on each edge leaves the image three fifths wide. For example, with
        // side 50 the padding is 10 and the image area is 30 by 30.
        image.setPadding(side / 5, side / 5, side / 5, side / 5);
        // A missing image leaves the button empty.
        image.setImageDrawable(Resources.shared.getImage(imageName));
        addView(image);

        refresh();
    }

    /**
     * Applies the colour for the current state. Call it after changing normal_color or
     * selected_color.
     */
    public void refresh() {
        // Called from drawableStateChanged too, which can run before the image exists.
        if (image == null) {
            return;
        }
        // Selection always highlights. A press highlights only while disableClickEffect is false.
        boolean highlighted = isSelected() || (isPressed() && !disableClickEffect);
        // SRC_IN keeps the image's shape and replaces its colours with the chosen one.
        image.setColorFilter(highlighted ? selected_color : normal_color, PorterDuff.Mode.SRC_IN);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Runs on every press, release and selection change, after the framework has updated the
        // state that isSelected and isPressed read.
        refresh();
    }
}
