/*
 * Vertical ScrollView that settles on whole pages, each as tall as the view's measured height. A
 * finger lift sets touchIsUp, blocks further touches and starts a poll that runs every newCheck
 * ms. The first scroll change after the lift either moves one page on a fast fling or snaps to the
 * nearest page; otherwise the poll snaps once the offset stops changing. currentPage changes only
 * through refreshCurrentPage, which tells the delegate after a 400 ms debounce and pulls the view
 * back to stopPage. scrollTo is ignored under disableScrollTo and pinned to the current page while
 * rotating.
 */
package manage.gui;

import android.content.Context;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.ScrollView;

import manage.Utility;

/**
 * Paged vertical scroller, the vertical twin of HorizontalScrollViewPaged: a page is
 * getMeasuredHeight() tall. After the finger lifts, the position is polled every newCheck ms until
 * it stops, then snapped to a page.
 */
public class VerticalScrollViewPaged extends ScrollView {

    private Runnable scrollerTask;
    /**
     * Offset seen at the previous poll tick; it is compared with offsetY to tell whether scrolling
     * has stopped.
     */
    private int initialPosition;

    private int newCheck = 50;
    private Handler task;

    public ScrollPagingInterface delegate;

    /**
     * Absolute speed of the last fling, read at the first scroll change after a lift; only
     * scrollDefinedPage resets it to 0.
     */
    private int velocity;

    /**
     * Passed to the framework as maxOverScrollY in overScrollBy.
     */
    private int mMaxYOverscrollDistance;

    public VerticalScrollViewPaged(Context context) {
        super(context);
        this.setVerticalScrollBarEnabled(false);
        this.setHorizontalScrollBarEnabled(false);
        this.setEnabled(false);
        this.setScrollBarStyle(SCROLLBARS_INSIDE_OVERLAY);
        // The settle poll runs on task and the debounced delegate call on pageChangeHandler, so
        // clearing all of task's callbacks never drops a pending page report.
        task = new Handler();

        pageChangeHandler = new Handler();

        // If offsetY has not changed since the last tick, scrolling has settled: flags reset and
        // the view snaps. Otherwise the offset is recorded and checked again.
        scrollerTask = new Runnable() {
            public void run() {
                if (initialPosition - offsetY == 0) {
                    touchIsUp = false;
                    initialPosition = 0;
                    disableTouch = false;
                    scrollDefinedPage();
                } else {
                    initialPosition = offsetY;
                    task.postDelayed(scrollerTask, newCheck);
                }
            }
        };

        pageScroll(View.FOCUS_UP);
        setSmoothScrollingEnabled(true);

        this.setFadingEdgeLength(0);

        initBounceScrollView();
    }

    private void initBounceScrollView() {
        // Overscroll limit is 70% of the screen height.
        mMaxYOverscrollDistance = Utility.getScreenHeight(getContext())-(int)(Utility.getScreenHeight(getContext())*.3f);
    }

    @Override
    protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
        // Only the vertical limit is replaced; the horizontal arguments pass through unchanged.
        return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, mMaxYOverscrollDistance, isTouchEvent);
    }

    /**
     * -1 means no stop page; otherwise refreshCurrentPage scrolls back to it whenever currentPage
     * goes past it.
     */
    public int stopPage = -1;
    public int currentPage = 0;
    public boolean rotating;
    /**
     * When set, scrollTo is ignored and onScrollChanged returns before any paging work.
     */
    public boolean disableScrollTo;

    /**
     * Resets the baseline and cancels pending checks so only one polling chain runs.
     */
    private void startScrollerTask() {
        // The first tick compares against the position at the moment of the lift.
        initialPosition = getScrollY();
        if (task != null) {
            task.removeCallbacksAndMessages(null);
        }
        task.postDelayed(scrollerTask, newCheck);
    }

    private boolean touchIsUp;
    /**
     * Last vertical offset reported to onScrollChanged; read by the poll and by scrollDefinedPage.
     */
    int offsetY;
    private boolean disableTouch;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            ViewParent p = getParent();
            if (p != null) {
                // Once moving, the parent may no longer steal this gesture.
                p.requestDisallowInterceptTouchEvent(true);
            }
        }

        // Multi-touch skips the paging logic entirely.
        if (event.getPointerCount() > 1) {
            return super.onTouchEvent(event);
        }

        // After a lift, touches are swallowed until the snap clears disableTouch.
        if (disableTouch) {
            return true;
        }

        // touchIsUp stays true only from a lift until the next scroll change or the poll settling.
        touchIsUp = false;
        if (event.getAction() == MotionEvent.ACTION_UP
                || event.getAction() == MotionEvent.ACTION_CANCEL
                || event.getAction() == MotionEvent.ACTION_OUTSIDE) {

            touchIsUp = true;
            disableTouch = true;
            startScrollerTask();
        }
        return super.onTouchEvent(event);
    }

    /**
     * Position changes since the last handled lift; together with velocity it decides whether a
     * lift counts as a fling.
     */
    int scrollChangeCount = 0;
    @Override
    protected void onScrollChanged(int x, int y, int oldx, int oldy) {
        if (disableScrollTo) {
            Utility.Log("Stop Scrollll");
            return;
        }

        if (offsetY != y) {
            scrollChangeCount++;
        }

        offsetY = y;

        if (touchIsUp) {
            Utility.Log("Refresh Page Touch is up "+ y);
            if (task != null) {
                // This branch chooses the page itself, so the settle poll is cancelled.
                task.removeCallbacksAndMessages(null);
            }
            touchIsUp = false;

            // A fast fling (velocity over 800, more than 5 position changes) moves one page in the
            // direction of travel, unless on the last page. A slower lift snaps to the nearest
            // page, but only when y > 0.
            if (velocity > 800 && scrollChangeCount > 5) {
                // y must lie before the start of the last page: with 5 pages of 1000 px, y must be
                // below 4000.
                if (y >= 0 && y < (this.getMeasuredHeight()*(maxNumberPages-1))) {
                    calculateNewPage(offsetY, oldy);
                }
            } else {
                if (y > 0) {
                    scrollDefinedPage();
                }
            }

            scrollChangeCount = 0;
            disableTouch = false;
        }
        else {
            // Passing currentPage leaves the page unchanged, so on ordinary scroll steps only the
            // stopPage check does any work.
            refreshCurrentPage(currentPage);
        }

        super.onScrollChanged(x, y, oldx, oldy);
    }

    private Handler pageChangeHandler;
    /**
     * Delegate notification is debounced by 400ms, so rapid changes report only the last page. A
     * set stopPage pulls the view back when currentPage passes it.
     */
    private void refreshCurrentPage(final int page) {
        // Negative pages and the page already current change nothing.
        if (page != currentPage && page >= 0) {
            currentPage = page;

            if (delegate != null) {
                pageChangeHandler.removeCallbacksAndMessages(null);

                pageChangeHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // currentPage is read when the runnable runs, so the delegate gets the
                        // page that is current 400 ms after the last change.
                        delegate.scrollPagingChangePage(currentPage);
                    }
                }, 400);

            }
        }

        // With stopPage 2, reaching page 3 calls scrollToPage(2); with stopPage -1 the inner check
        // does nothing.
        if (currentPage > stopPage) {
            if (stopPage != -1 && currentPage != stopPage) {
                Utility.Log("Changing? " + stopPage);
                scrollToPage(stopPage);
            }
        }
    }

    @Override
    public void fling(int velocityY) {
        // Only the magnitude is kept; calculateCurrentPage takes the direction from the offsets.
        velocity = Math.abs(velocityY);
        super.fling(velocityY);
    }

    private int calculateCurrentPage(int offsetY, int oldy) {
        int currentPage_ = currentPage;
        // A zero delta counts as forward.
        if (offsetY - oldy >= 0) {
            currentPage_++;
        } else {
            currentPage_--;
        }

        return currentPage_;
    }

    private void calculateNewPage(int offsetY, int oldy) {
        int newPage = calculateCurrentPage(offsetY, oldy);
        // A page outside 0..maxNumberPages-1 is dropped and nothing scrolls.
        if (newPage >= 0 && newPage <= maxNumberPages-1) {
            scrollToPage(newPage);
        }
    }

    private void scrollDefinedPage() {
        int defaultPageHeight = this.getMeasuredHeight();
        // Rounds to the nearest page. With height 1000, offset 1499 gives page 1 and 1500 gives
        // page 2.
        int page = Math.round((float)offsetY / (float)defaultPageHeight);

        this.smoothScrollTo(0, defaultPageHeight*page);

        delegate.scrollPrePagingChangePage(page);

        // currentPage follows 300ms after the smooth scroll starts.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshCurrentPage(page);
            }
        }, 300);

        velocity = 0;
    }

    /**
     * Page count set from outside; while it is 0, the range check in onScrollChanged never passes,
     * so flings never change the page.
     */
    public int maxNumberPages;

    /**
     * Smoothly scrolls to the page; delegate must be set.
     */
    public void scrollToPage(int page) {
        // Unlike scrollDefinedPage, currentPage changes at once, before the smooth scroll ends.
        if (page != currentPage) {
            int defaultPageHeight = this.getMeasuredHeight();
            smoothScrollTo(0, defaultPageHeight * page);

            Utility.Log("Refresh page! "+page);
            delegate.scrollPrePagingChangePage(page);
            refreshCurrentPage(page);
        }
    }

    public void forceRefreshPosition() {
        Utility.Log("Current Page? "+currentPage);
        int c = currentPage;
        // Forces page != currentPage, so scrollToPage runs even for the same page.
        currentPage = -1;
        scrollToPage(c);
    }

    @Override
    public void scrollTo(int x, int y) {
        if (disableScrollTo) {
            return;
        }

        if (rotating) {
            // While rotating, y is pinned to currentPage times the screen height, not the measured
            // height.
            if (Utility.getScreenHeight(getContext()) * currentPage != y) {
                y = Utility.getScreenHeight(getContext()) * currentPage;
            }
        }

        super.scrollTo(x, y);
    }

    /**
     * While events are disabled, every single-finger touch is swallowed.
     */
    public void disableEvents(boolean events) {
        disableTouch = events;
    }

    public int getCurrentPage() {
        return this.currentPage;
    }
}
