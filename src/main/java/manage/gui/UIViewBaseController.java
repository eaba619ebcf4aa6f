/*
 * Screen scaffold that fills its parent and stacks, top to bottom, a navigation bar, a
 * notification label and a content view exposed as view and getView(). The bar and the label start
 * GONE. enableNavigationBar shows the bar, and showTopAlert and hideTopAlert show or hide the
 * label with its text. The action delegate is passed straight to the navigation bar.
 */
package manage.gui;

import android.content.Context;
import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import manage.Utility;
import manage.components.JYViewController;
import manage.components.RelativeHelper;
import manage.components.Style;

public class UIViewBaseController extends UIView {

    public UIView view;
    public ScrollView scrollView;
    public UINavigationBar navigationBar;
    public TextView notificationView;

    private JYViewController controller;

    //Initialization of the class
    @SuppressWarnings("deprecation")
    public UIViewBaseController(Context context, UINavigationBar.UINavigationBarActions action) {
        super(context);
        fitParent();

        scrollView = new ScrollView(getContext());
        view = new UIView(getContext());
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);

        //Add navigation bar
        navigationBar = new UINavigationBar(getContext(), action);
        // Swaps the id that UIView's constructor already set for another fresh one.
        navigationBar.setId(Utility.getNextViewId());

        // Reads NAVIGATION_BAR_HEIGHT only after the bar above is built, since that constructor is
        // what sets it. The bar spans the screen width.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(Utility.getScreenWidth(getContext()), UINavigationBar.NAVIGATION_BAR_HEIGHT);
        navigationBar.setLayoutParams(params);
        addView(navigationBar);

        notificationView = Style.label(getContext(), "", Color.WHITE, 15);
        notificationView.setId(Utility.getNextViewId());
        notificationView.setVisibility(GONE);
        notificationView.setPadding(Utility.convertPxToDpiInt(10),
                Utility.convertPxToDpiInt(10),
                Utility.convertPxToDpiInt(10),
                Utility.convertPxToDpiInt(10));
        // These are RecyclerView params, not RelativeLayout params, so addView converts them into
        // RelativeLayout params. Width matches the parent and height wraps the text.
        notificationView.setLayoutParams(new RecyclerView.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        addView(notificationView);
        RelativeHelper.below(notificationView, navigationBar);

        params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // The content fills the area below the label. RelativeLayout follows a rule that points at
        // a GONE view through that view's own anchor, so the content moves up while the label is
        // hidden.
        params.addRule(RelativeLayout.BELOW, notificationView.getId());
        view.setBackgroundColor(Color.TRANSPARENT);
        view.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        view.setLayoutParams(params);

        addView(view);

        navigationBar.setVisibility(GONE);
        notificationView.setVisibility(GONE);
    }

    /**
     * Sets the text and makes the label visible; hideTopAlert clears the text and hides it again.
     */
    public void showTopAlert(String text) {
        notificationView.setText(text);
        notificationView.setVisibility(VISIBLE);
    }

    public void hideTopAlert() {
        notificationView.setText("");
        notificationView.setVisibility(GONE);
    }

    public UIView getView() {
        return view;
    }

    public void enableNavigationBar() {
        Utility.Log("ENABLE NAVIGATION BAR..");
        navigationBar.setVisibility(VISIBLE);
    }

    public void disableNavigationBar() {
    }

    public UINavigationBar getNavigationBar() {
        return navigationBar;
    }
}
