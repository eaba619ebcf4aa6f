/*
 * Base screen view that can add a top bar or a back-navigation bar, cover itself with a loading
 * overlay, render itself into a bitmap, and go back by finishing its attached activity with a
 * slide animation. changeOrientation, didLoad, didAppear and didDisappear are empty here for
 * subclasses to override.
 */
package manage.gui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.widget.RelativeLayout;

import com.dravato.vnp2.R;
import com.dravato.vnp2.menu.Container;
import com.dravato.vnp2.menu.TopBackNavigationBar;
import com.dravato.vnp2.menu.TopBar;

import manage.Utility;
import manage.Versioning;

public class ContentView extends UIView implements TopBackNavigationBar.TopNavigationBarBackButton {
    protected LoaderView loading;
    protected int topBarHeight;
    public String id_view;
    private TopBar topBar;
    private TopBackNavigationBar backNavigationBar;
    public String url;
    public Activity activity;
    public Container container;

    public ContentView(Context context) {
        super(context);

        // On phones the background takes the versioned topbar color.
        if (!Utility.isTablet(getContext())) {
            this.setBackgroundColor(Versioning.getIstance().getColorValue("topbar_color"));
        }
    }

    /**
     * Creates the overlay once; later calls bring it to the front so it covers views added since.
     */
    public void showLoading() {
        if (loading == null) {
            loading = new LoaderView(getContext());
            loading.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            this.addView(loading);
        } else {
            loading.bringToFront();
        }
    }

	public void addTab() {
		
		// A fixed id on the bar lets RelativeLayout rules refer to it.
		topBarHeight = (int)Utility.convertPxToDpi(60);
        topBar = new TopBar(getContext(), topBarHeight);
        topBar.setId(324234232);

        this.addView(topBar);
    }

    public void createNavigationBar() {
		
        backNavigationBar = new TopBackNavigationBar(getContext(), (int) Utility.convertPxToDpi(48), this);
        backNavigationBar.setId(24132232);

        this.addView(backNavigationBar);
    }

    public TopBackNavigationBar getNavigationBar() {
		
        return backNavigationBar;
    }

    public TopBar getTopBar() {
		
        return topBar;
    }

    /**
     * Resetting to null lets the next showLoading build a fresh overlay.
     */
    public void removeLoading() {
		
        if (loading != null) {
            loading.removeFromSuperView();
            loading = null;
        }
    }

    /**
     * Uses layout-param sizes, not measured ones, raised to at least 10 pixels, so MATCH_PARENT
     * (-1) or WRAP_CONTENT (-2) becomes 10; e.g. -1 by 300 yields a 10x300 bitmap. Layout params
     * must be set, and the view is laid out at its current bounds before drawing.
     */
    public Bitmap renderView() {
		
        int w = this.getLayoutParams().width;
        int h = this.getLayoutParams().height;

        if (w < 10) {
            w = 10;
        }

        if (h < 10) {
            h = 10;
        }

        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        layout(getLeft(), getTop(), getRight(), getBottom());
        draw(c);

        return b;
    }

    public void changeOrientation(int rotation) {
		
    }

    public void didLoad() {
		
    }

    public void didAppear() {
		
    }

    public void didDisappear() {
		
    }


    @Override
    public void navigationBarBack() {
		
        // Does nothing when no activity is attached.
        if (activity != null) {
            activity.finish();
            activity.overridePendingTransition(R.anim.push_right_out, R.anim.push_right_in);
        }
    }
}
