/*
 * Hosts a web app view inside a vertically paged scroller that sits beside a side menu, and keeps
 * the menu, the scroller and the page callbacks in step. The constructor places a content layer
 * (the scroller plus a dimming overlay) and the MenuTab. On phones it also listens for menu and
 * first-tab messages and brings the content layer to the front, so the menu is shown by sliding
 * the content aside. A tab pick calls tabChanged, which scrolls. The scroller then reports the
 * settled page through scrollPagingChangePage, which swaps didDisappear/didAppear between pages
 * and syncs the menu highlight. currentPage is the index both paths compare against.
 */
package com.dravato.vnp2.menu;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.dravato.vnp2.Configuration;
import com.dravato.vnp2.WebAppView;

import java.util.ArrayList;
import java.util.HashMap;

import manage.ApiUtils;
import manage.Utility;
import manage.gui.ContentView;
import manage.gui.ScrollPagingInterface;
import manage.gui.UIView;
import manage.gui.VerticalScrollViewPaged;
import manage.message.MessageHandlerManager;
import manage.message.MessageReceiver;

public class Container extends UIView implements MessageReceiver, MenuTab.changeTabListener, ScrollPagingInterface {
    public Container(Context context) {
        super(context);

        setBackgroundColor(Color.WHITE);

        // Orientation changes are handled on every device. On tablets the menu stays in view, so
        // only phones subscribe to the show, hide and first-tab messages.
        MessageHandlerManager.sharedManager().listenToMessage("orientationChange", this);
        if(!Utility.isTablet(getContext())){
            MessageHandlerManager.sharedManager().listenToMessage("showMenu", this);
            MessageHandlerManager.sharedManager().listenToMessage("hideMenu", this);
            MessageHandlerManager.sharedManager().listenToMessage("showFirstTab", this);
        }
        // The content layer holds the scroller and the overlay, and it is the view that slides
        // when the menu opens.
        contentLayer=new RelativeLayout(getContext());
        contentLayer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        addView(contentLayer);

        //////LEFT MENU///////
        menu=new MenuTab(getContext(),this);



        //////SCROLL
        contentScrollable =new VerticalScrollViewPaged(context);
        contentScrollable.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        contentScrollable.delegate=this;
        contentLayer.addView(contentScrollable);
        contentScrollable.setBackgroundColor(Color.WHITE);
        content=new UIView(getContext());
        contentScrollable.addView(content);

        contentShadow=new RelativeLayout(getContext());
        contentShadow.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // A half-transparent black overlay over the content while the menu is open. Tapping it
        // closes the menu.
        contentShadow.setBackgroundColor(Color.parseColor("#50000000"));
        contentLayer.addView(contentShadow);
        contentShadow.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showMenu(false);
            }
        });
        // Hidden until showMenu(true) makes it visible.
        contentShadow.setVisibility(GONE);


        // The menu is added after the content layer, so it draws on top on tablets. On phones the
        // next line reverses that order so the content covers the menu until it slides.
        addView(menu);

        if(!Utility.isTablet(getContext()))
            contentLayer.bringToFront();
    }

    public  void load(){
        // The first app view comes from the "start_tab" configuration value.
        loadAppTab(ApiUtils.getString(Configuration.shared.get("start_tab")));
    }


    WebAppView webAppView;
    /**
     * Only one web app view is kept. The previous one is detached before its replacement is added
     * to content.
     */
    public void loadAppTab(String tab){
        if(webAppView!=null){
            webAppView.removeFromSuperView();
            webAppView=null;
        }
        webAppView =Configuration.shared.getController(getContext(),tab);
        content.addView(webAppView);
        webAppView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void refreshTabs(String id_view,String url){
        Utility.Log("Refreshing Tabs "+url+" - "+id_view);
        // Each page whose id matches, ignoring case, gets the new url. The view is not reloaded
        // here.
        for(ContentView view:views){
            if(view.id_view.equalsIgnoreCase(id_view))
                view.url=url;
        }
    }

    public void changeTab(int index){
        // The menu highlight is updated first, then tabChanged scrolls to the page.
        menu.refreshTab(index);
        tabChanged(index);
    }


    public void changeTabId(String id_view){
        int index=0;
        // Each page is tested, and every match calls changeTab with its position. An id that
        // matches the third page gives changeTab(2).
        for(ContentView view:views){
            if(view.id_view.equalsIgnoreCase(id_view)){
                changeTab(index);
            }
            index++;
        }
    }

    ArrayList<ContentView> views=new ArrayList<>();
    RelativeLayout contentLayer;
    public VerticalScrollViewPaged contentScrollable;
    UIView content;
    RelativeLayout contentShadow;
    ArrayList<HashMap>info;

    MenuTab menu;

    @Override
    public void messageReceived(Object sender, String messageName, Object param) {
        if (messageName.equals("orientationChange")) {

            contentScrollable.setLayoutParams(new RelativeLayout.LayoutParams(getDeviceWidth(), getDeviceHeight()));
            // The scroller is one screen tall, while the content holds every page stacked. Three
            // pages at an 800 px height make the content 2400 px tall.
            content.setLayoutParams(new FrameLayout.LayoutParams(getDeviceWidth(), getDeviceHeight() * views.size()));

            // The scroller is shifted by the current page's offset. After it, forceRefreshPosition
            // is posted so it runs once the new layout parameters have been applied.
            contentScrollable.offsetTopAndBottom(getDeviceHeight() * contentScrollable.getCurrentPage());
            contentScrollable.disableEvents(false);
            contentScrollable.post(new Runnable() {
                public void run() {
                    contentScrollable.forceRefreshPosition();
                }
            });

            int index = 0;
            for (ContentView view : views) {
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(getDeviceWidth(), getDeviceHeight());
                // Each page's top margin is its index times the screen height, so page 2 starts at
                // 1600 px when the height is 800.
                params.setMargins(0, index * getDeviceHeight(), 0, 0);
                view.setLayoutParams(params);
                // The message parameter is cast to int, so the sender must pass an Integer
                // orientation.
                view.changeOrientation((int) param);

                index++;
            }

        } else if (messageName.equals("showMenu")) {
            showMenu(true);

        } else if (messageName.equals("hideMenu")) {
            showMenu(false);

        } else if (messageName.equals("showFirstTab")) {
            Utility.Log("Change tab");
            tabChanged(0);
        }
    }

    boolean menuShow;
    public void showMenu(boolean show) {
        // The menuShow guard makes a repeated call with the same value do nothing, and it also
        // keeps a second animation from starting.
        if (menuShow != show) {
            menuShow = show;
            if (menuShow) {
                AnimatorSet set = new AnimatorSet();
                // The content slides right by 65 converted units, uncovering the menu. The overlay
                // appears at once so a tap can close the menu.
                set.playTogether(ObjectAnimator.ofFloat(contentLayer, "translationX", 0, (int) Utility.convertPxToDpi(65)));
                set.setDuration(250).start();
                contentShadow.setVisibility(VISIBLE);
            } else {
                AnimatorSet set = new AnimatorSet();
                set.playTogether(ObjectAnimator.ofFloat(contentLayer, "translationX", (int) Utility.convertPxToDpi(65), 0));
                // The listener hides the overlay again once the slide back has finished.
                set.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        contentShadow.setVisibility(GONE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
                set.setDuration(250).start();
                contentShadow.setVisibility(GONE);
            }
        }
    }

    int currentPage;
    public void refreshCurrentPage(int index) {
        // An index past the last page is ignored. Otherwise the old page gets didDisappear before
        // currentPage changes, and the new page gets didAppear.
        if (index >= views.size())
            return;
        Utility.Log("Refresh Current Change Page? " + index);
        views.get(currentPage).didDisappear();
        currentPage = index;
        views.get(currentPage).didAppear();

    }


    @Override
    public void tabChanged(int index) {

            // tabChanged does not set currentPage. That happens when the scroller later reports
            // the page through scrollPagingChangePage.
            if (currentPage == index)
                return;
            Utility.Log("Change Page? " + index);

            contentScrollable.scrollToPage(index);

            // On phones, picking a tab also closes the menu.
            if(!Utility.isTablet(getContext()))
                showMenu(false);

    }

    @Override
    public void scrollPrePagingChangePage(int page) {

    }

    @Override
    public void scrollPagingChangePage(int page) {
        Utility.Log("Scroll Change Page? " + page);
        // A page that is already current is ignored, so the appear and disappear callbacks do not
        // fire twice.
        if (currentPage == page)
            return;
        refreshCurrentPage(page);
        // Syncing the menu here keeps its highlight right when the user changes page by swiping
        // rather than through the menu.
        menu.refreshTab(page);
    }



}
