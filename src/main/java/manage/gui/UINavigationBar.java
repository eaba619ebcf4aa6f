/*
 * Top bar built as a RelativeLayout with a centered title as wide as the screen, a hidden bottom
 * hairline, and optional controls added on demand: back icon, close icon, a centered image that
 * replaces the title, one image button, and left and right text buttons. Each optional control
 * lives in a field. Its setup method builds it or swaps out the previous one, and where a remove
 * method exists it detaches the view and nulls the field. Back and close clicks go to the
 * UINavigationBarActions delegate, and clicking the image posts a "changeMainTab" message through
 * MessageHandlerManager.
 */
package manage.gui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.material_design_iconic_typeface_library.MaterialDesignIconic;

import manage.Utility;
import manage.manageLanguage;
import manage.message.MessageHandlerManager;

public class UINavigationBar extends UIView {

    ImageView image;
    TextView title;
    UINavigationBarActions delegate;

    public ImageView imageButton;
    public UIView line;
    public ImageView backIcon, closeIcon;
    /**
     * Static and rewritten by every constructor call, so it stays 0 until the first bar is built.
     * Readers such as UIViewBaseController must construct a bar before using it.
     */
    public static int NAVIGATION_BAR_HEIGHT = 0;
    TextView leftButton, rightButton;

    //Initialization of the class
    @SuppressWarnings("deprecation")
    public UINavigationBar(Context context, UINavigationBarActions delegate) {
        super(context);

        NAVIGATION_BAR_HEIGHT = Utility.convertPxToDpiInt(75);
        setBackgroundColor(Color.WHITE);
        this.delegate = delegate;

        //Title
        title = new TextView(context);
        // The title spans the full screen width and is centered. Side controls added later overlap
        // its edges and are drawn above it because they are added after it.
        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(Utility.getScreenWidth(getContext()), RelativeLayout.LayoutParams.MATCH_PARENT);
        p.addRule(RelativeLayout.CENTER_IN_PARENT);
        title.setLayoutParams(p);
        title.setGravity(Gravity.CENTER);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        title.setTextColor(Color.BLACK);
        addView(title);

        line = new UIView(getContext());
        line.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 1));
        ((RelativeLayout.LayoutParams) line.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        // One-pixel line on the bottom edge, black at half alpha. It stays INVISIBLE until a
        // caller changes it through the public line field.
        line.setBackgroundColor(Color.parseColor("#80000000"));
        line.setVisibility(View.INVISIBLE);
        addView(line);
    }

    public void showBackButton() {
        // Only the first call builds the icon; later calls do nothing while it exists.
        // removeBackIcon nulls the field, so the next call builds a fresh icon.
        if (backIcon == null) {
            backIcon = new ImageView(getContext());
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(Utility.convertPxToDpiInt(5), 0, Utility.convertPxToDpiInt(10), 0);
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            params.addRule(RelativeLayout.CENTER_VERTICAL);
            backIcon.setLayoutParams(params);
            backIcon.setPadding(Utility.convertPxToDpiInt(2), Utility.convertPxToDpiInt(2), Utility.convertPxToDpiInt(2), Utility.convertPxToDpiInt(2));
            backIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The delegate given to the constructor must be non-null by the time the icon
                    // is clicked.
                    delegate.clickOnBackIcon();
                }
            });
            backIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
            backIcon.setImageDrawable(new IconDrawable(getContext(), FontAwesomeIcons.fa_angle_left).color(Color.WHITE).sizeDp(30));
            addView(backIcon);
        }
    }

    public void removeBackIcon() {
        if (backIcon != null) {
            removeView(backIcon);
            backIcon = null;
        }
    }

    /**
     * Reuses any existing image view but replaces its size, centering and click listener on every
     * call. Width and height are used as raw layout-parameter pixels. The title is hidden with
     * GONE until removeImage makes it visible again.
     */
    public ImageView enableImage(int width, int height) {
        if (image == null) {
            image = new ImageView(getContext());
            addView(image);
        }

        title.setVisibility(View.GONE);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        image.setLayoutParams(params);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);

        image.setEnabled(true);
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clicking logs and then sends "changeMainTab" with null sender and parameter
                // through the shared MessageHandlerManager.
                Utility.Log("Clicked on me");
                //changeMainTab
                MessageHandlerManager.sharedManager().sendMessage("changeMainTab", null, null);
            }
        });

        return image;
    }

    public void removeImage() {
        if (image != null) {
            removeView(image);
            image = null;
        }
        if (title != null)
            title.setVisibility(View.VISIBLE);
    }

    public void enableCloseIcon() {
        enableCloseIcon(RelativeLayout.ALIGN_PARENT_RIGHT);
    }

    /**
     * align is a RelativeLayout rule verb such as ALIGN_PARENT_RIGHT. It is applied only when the
     * icon is first created, so a later call with another align leaves an existing icon where it
     * is until removeCloseIcon runs.
     */
    public void enableCloseIcon(int align) {
        if (closeIcon == null) {
            closeIcon = new ImageView(getContext());
            closeIcon.setPadding(Utility.convertPxToDpiInt(5), Utility.convertPxToDpiInt(10), Utility.convertPxToDpiInt(6), Utility.convertPxToDpiInt(10));

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(Utility.convertPxToDpiInt(30), Utility.convertPxToDpiInt(44));
            params.setMargins(Utility.convertPxToDpiInt(10), 0, Utility.convertPxToDpiInt(10), 0);
            params.addRule(align);
            params.addRule(RelativeLayout.CENTER_VERTICAL);
            closeIcon.setLayoutParams(params);
            closeIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    delegate.clickOnCloseIcon();
                }
            });

            closeIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
            closeIcon.setImageDrawable(new IconicsDrawable(getContext()).icon(MaterialDesignIconic.Icon.gmi_close).color(Color.WHITE).sizeDp(13));
            addView(closeIcon);
        }
    }

    /**
     * Only one image button is tracked, and any previous one is removed first. The local image
     * shadows the field of the same name, so the centered image from enableImage is left alone.
     * The new view is stored in imageButton and returned.
     */
    public ImageView addImageButton(int align, View.OnClickListener clickListener, Drawable drawable) {
        if (imageButton != null) {
            removeView(imageButton);
            imageButton = null;
        }

        ImageView image = new ImageView(getContext());
        image.setPadding(Utility.convertPxToDpiInt(5), Utility.convertPxToDpiInt(5), Utility.convertPxToDpiInt(6), Utility.convertPxToDpiInt(5));

        // The button is 60 by 60 units after conversion, vertically centered, with 10-unit side
        // margins, on the side chosen by align.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(Utility.convertPxToDpiInt(60), Utility.convertPxToDpiInt(60));
        params.setMargins(Utility.convertPxToDpiInt(10), 0, Utility.convertPxToDpiInt(10), 0);
        params.addRule(align);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        image.setLayoutParams(params);
        image.setOnClickListener(clickListener);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setImageDrawable(drawable);
        addView(image);

        imageButton = image;

        return image;
    }

    public ImageView addImageButton(int align, View.OnClickListener clickListener, int drawableRes) {
        // Loads the drawable resource and hands it to the Drawable overload.
        return addImageButton(align, clickListener, getResources().getDrawable(drawableRes));
    }

    public void removeCloseIcon() {
        if (closeIcon != null) {
            removeView(closeIcon);
            closeIcon = null;
        }
    }

    /**
     * Replaces any previous left button with a new one pinned to the left edge. It returns the
     * button so the caller can attach a click listener, since createButton sets none.
     */
    public TextView setLeftButton(String text) {
        if (leftButton != null) {
            removeView(leftButton);
            leftButton = null;
        }

        leftButton = createButton(text);
        ((RelativeLayout.LayoutParams)leftButton.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_LEFT);

        addView(leftButton);
        return leftButton;
    }

    /**
     * Same as setLeftButton but for the right edge, tracked separately in rightButton.
     */
    public TextView setRightButton(String text) {
        if (rightButton != null) {
            removeView(rightButton);
            rightButton = null;
        }

        rightButton = createButton(text);
        ((RelativeLayout.LayoutParams)rightButton.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        addView(rightButton);
        return rightButton;
    }

    /**
     * Builds the button but does not add it or align it: full bar height, text vertically
     * centered, 14 sp white, 10-unit side margins. setLeftButton and setRightButton add the edge
     * rule and the view.
     */
    public TextView createButton(String text) {
        TextView button = new TextView(getContext());
        button.setText(text);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        params.setMargins(Utility.convertPxToDpiInt(10), 0, Utility.convertPxToDpiInt(10), 0);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        button.setLayoutParams(params);

        button.setGravity(Gravity.CENTER_VERTICAL);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        button.setTextColor(Color.WHITE);

        return button;
    }

    public ImageView getCloseIcon() {
        return closeIcon;
    }

    public ImageView getImage() {
        return image;
    }

    /**
     * titleKey is a translation key, not the text that is displayed.
     */
    public void setTitle(String titleKey) {
        title.setText(manageLanguage.getInstance().getTranslate(titleKey));
    }

    public TextView getTitle() {
        return title;
    }

    /**
     * Callbacks fired by the back and close icons' click listeners. UIViewController implements
     * both.
     */
    public interface UINavigationBarActions {
        void clickOnCloseIcon();
        void clickOnBackIcon();
    }
}
