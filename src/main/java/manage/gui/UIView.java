/*
 * RelativeLayout base for the app's views. Each constructor gives the instance an id from
 * Utility.getNextViewId(), so sibling rules such as BELOW can point at it. Frame helpers place the
 * view by installing new layout params in scaled, unscaled or raw pixel units. It also offers
 * rounded backgrounds, detaching from the parent, a snapshot of its children, and a blocking
 * progress dialog held in progressDialog.
 */
package manage.gui;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.util.ArrayList;

import manage.Utility;

public class UIView extends RelativeLayout {
    ProgressDialog progressDialog;

    public UIView(Context context) {
        super(context);
        setId(Utility.getNextViewId());
    }

    public UIView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setId(Utility.getNextViewId());
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public UIView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setId(Utility.getNextViewId());
    }

    public int getDeviceHeight() {
        return Utility.getScreenHeight(getContext());
    }

    public int getDeviceWidth() {
        return Utility.getScreenWidth(getContext());
    }

    /**
     * Goes through the unscaled conversion; setFrameScaled uses the scaled one.
     */
    public void setFrame(CGRect frame) {
        setFrameNotScaled(frame.x, frame.y, frame.width, frame.height);
    }

    /**
     * Every value, position included, goes through Utility.convertSpToPx. Right and bottom margins
     * are zero, and alignment rules set earlier are lost because the params are new.
     */
    public void setFrameScaled(int x, int y, int width, int height) {
        // Escalo el layout ..
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(Utility.convertSpToPx(width), Utility.convertSpToPx(height));
        params.setMargins(Utility.convertSpToPx(x), Utility.convertSpToPx(y), 0, 0);
        setLayoutParams(params);
    }

    /**
     * Same shape as setFrameScaled, but each value goes through Utility.convertPxToDpi and is
     * truncated to int.
     */
    public void setFrameNotScaled(int x, int y, int width, int height) {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int)Utility.convertPxToDpi(width), (int)Utility.convertPxToDpi(height));
        params.setMargins((int)Utility.convertPxToDpi(x), (int)Utility.convertPxToDpi(y), 0, 0);
        setLayoutParams(params);
    }

    /**
     * Keeps the current size and rules and moves only the left and top margins, truncated to whole
     * pixels. Does nothing while the view has no layout params, and the cast throws
     * ClassCastException if they are not RelativeLayout params.
     */
    public void setPosition(float x, float y) {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getLayoutParams();
        if (params != null) {
            params.setMargins((int)x, (int)y, 0, 0);
            setLayoutParams(params);
        }
    }

    public void setFramePixels(int x, int y, int width, int height) {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
        params.setMargins(x, y, 0, 0);
        setLayoutParams(params);
    }

    /**
     * The new params drop any margins and rules set earlier.
     */
    public void fitParent() {
        setLayoutParams(new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Passes -1 as the border size, which the overload's borderSize > 0 check treats as no border.
     */
    public void setCornerBackgroundRadius(int color, float radius) {
        setCornerBackgroundRadius(color, radius, -1, -1);
    }

    public void setCornerBackgroundRadius(int color, float radius, int borderSize, int borderColor) {
        GradientDrawable gd = new GradientDrawable();
        gd.setColor(color);
        gd.setCornerRadius(radius);
        if (borderSize > 0) {
            gd.setStroke(borderSize, borderColor);
        }
        setBackground(gd);
    }

    public void loadView() {
    }

    /**
     * Does nothing when the view is not attached to a ViewGroup.
     */
    public void removeFromSuperView() {
        if (getParent() != null && getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }

    /**
     * Returns a new list, so changing it does not change the actual children.
     */
    public ArrayList<View> subviews() {
        ArrayList<View> childs = new ArrayList<>();

        int childCount = getChildCount();
        for (int i = 0 ; i < childCount ; i++) {
            childs.add(getChildAt(i));
        }

        return childs;
    }

    /**
     * At most one non-cancelable, indeterminate dialog is shown; while progressDialog is non-null,
     * further calls do nothing.
     */
    public void showLoader () {
        if (progressDialog == null) {
            String message = "Loading..";
            progressDialog = ProgressDialog.show(getContext(), null, message, true);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

    /**
     * The field is cleared only when the dialog was showing and was dismissed. Any exception
     * thrown here is ignored.
     */
    public void hideLoader () {
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        } catch (Exception e) {
        }
    }
}
