/*
 * A horizontal scroll view that snaps to pages one measured width wide. A finished touch blocks
 * further touches; the next scroll change either moves one page in the direction of travel after a
 * fast fling (velocity over 800 and more than 5 scroll changes) or snaps to the nearest page, and
 * if scrolling has already stopped, scrollerTask polls every 50 ms until the offset holds still
 * and then snaps. Page changes reach the delegate twice: scrollPrePagingChangePage at once and
 * scrollPagingChangePage 400 ms later, debounced. stopPage caps the reachable page, and
 * disableScrollTo and rotating alter scrollTo.
 */
package manage.gui;

import android.content.Context;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.HorizontalScrollView;

import manage.Utility;

public class HorizontalScrollViewPaged extends HorizontalScrollView {


    /**
     * Compares the offset saved at the last poll with the latest offsetX; equal means scrolling
     * stopped, so touch is re-enabled and the view snaps.
     */
    private Runnable scrollerTask;
    private int initialPosition;


    /**
     * Poll interval in milliseconds.
     */
    private int newCheck = 50;
    private Handler task;

    public ScrollPagingInterface delegate;

    private boolean movingScroll;
    /**
     * Absolute velocity of the last fling; scrollDefinedPage resets it to 0 so a stale value
     * cannot trigger the fast-fling path.
     */
    private int velocity;

    public String tag = "";

    private static final int MAX_X_OVERSCROLL_DISTANCE = 200;
    /**
     * 70% of screen width, e.g. 1080 - 324 = 756 pixels on a 1080-wide screen.
     */
    private int mMaxXOverscrollDistance;

    public HorizontalScrollViewPaged(Context context) {
        super(context);
        this.setVerticalScrollBarEnabled(false);
        this.setHorizontalScrollBarEnabled(false);
		this.setEnabled(false);
        this.setScrollBarStyle(SCROLLBARS_INSIDE_OVERLAY);
		task = new Handler();

        pageChangeHandler = new Handler();

		scrollerTask = new Runnable() {
			public void run() {
				if (initialPosition - offsetX == 0) {
					touchIsUp = false;
					initialPosition = 0;
					disableTouch = false;
                    movingScroll = false;
					scrollDefinedPage();
				} else {
					initialPosition = offsetX;
					task.postDelayed(scrollerTask, newCheck);
				}
			}
		};

        pageScroll(View.FOCUS_DOWN);
        setSmoothScrollingEnabled(true);
        mGestureDetector = new GestureDetector(context,
                new XScrollDetector());

        this.setFadingEdgeLength(0);

        initBounceScrollView();
	}


    private void initBounceScrollView() {
        mMaxXOverscrollDistance = Utility.getScreenWidth(getContext())-(int)(Utility.getScreenWidth(getContext())*.3f);
    }
    @Override
    protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
        // Replaces the framework's horizontal overscroll limit with the computed distance.
        return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, mMaxXOverscrollDistance, maxOverScrollY, isTouchEvent);
    }

    /**
     * -1 disables the cap; otherwise refreshCurrentPage scrolls back to stopPage whenever the
     * current page passes it.
     */
    public int stopPage = -1;
    public int currentPage = 0;
    public boolean rotating;
	private boolean disableOnScroll;
	/**
	 * When true, scrollTo and onScrollChanged return without doing anything.
	 */
	public boolean disableScrollTo;

    public TouchScrollInterface touchScrollInterface;

	public interface TouchScrollInterface {
		public void scrollTouchEvent(MotionEvent event);
	}

    private GestureDetector mGestureDetector;
    public boolean directionalLock;
    View.OnTouchListener mGestureListener;

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // With the lock on, the touch is intercepted only when the parent class wants it and the
        // gesture detector reports a mostly horizontal scroll.
        if (directionalLock) {
            return super.onInterceptTouchEvent(ev) && mGestureDetector.onTouchEvent(ev);
        } else {
            return super.onInterceptTouchEvent(ev);
        }
    }

    // Return true if we're scrolling mostly in the x direction
    class XScrollDetector extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Adding 30 to a positive distanceY above 2 biases the test toward vertical; e.g. dx
            // 20, dy 5 becomes dy 35, so it is not horizontal.
            if (distanceY > 2) {
                distanceY+= 30;
            }
            return Math.abs(distanceX) > Math.abs(distanceY);
        }
    }
    /**
     * Records the current offset as the first sample and cancels earlier polls before posting a
     * new one.
     */
    public void startScrollerTask() {
        initialPosition = getScrollX();
		if (task != null) {
			task.removeCallbacksAndMessages(null);
		}
		task.postDelayed(scrollerTask, newCheck);
	}

	private boolean touchIsUp;
	int offsetX;
	private boolean disableTouch;

    /**
     * Jumps without animation to x = width * page, e.g. page 2 at width 1080 is 2160; delegate
     * must be set.
     */
    public void goToPage(int page) {
        scrollTo(getMeasuredWidth()*page, 0);
        delegate.scrollPrePagingChangePage(page);
        refreshCurrentPage(page);
    }

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// While moving, the parent is told not to steal the gesture.
		if (event.getAction() == MotionEvent.ACTION_MOVE) {
            ViewParent p = getParent();
            if (p != null) {
                p.requestDisallowInterceptTouchEvent(true);
            }
        }
		
		// Multi-touch events bypass paging and are forwarded to touchScrollInterface.
		if (event.getPointerCount() > 1) {
            if (touchScrollInterface != null) {
                touchScrollInterface.scrollTouchEvent(event);
            }
			
			return super.onTouchEvent(event);
		}
		
		// Touch stays blocked from one touch-up until the snap logic re-enables it.
		if (disableTouch) {
			return true;
		}
		
		touchIsUp = false;
		if (event.getAction() == MotionEvent.ACTION_UP
				|| event.getAction() == MotionEvent.ACTION_CANCEL
                || event.getAction() == MotionEvent.ACTION_OUTSIDE) {
        
			// At the end of a gesture, touchIsUp hands the next scroll change to the snap logic
			// and the poller covers the case of no further movement.
			touchIsUp = true;
			disableTouch = true;
			startScrollerTask();
		}
		return super.onTouchEvent(event);
	}

    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
    }
    /**
     * Counts offset changes since the last touch-up handling, to tell a real fling from a few
     * stray moves.
     */
    int scrollChangeCount = 0;
    @Override
	protected void onScrollChanged(int x, int y, int oldx, int oldy) {
		if (disableScrollTo) {
			Utility.Log("Stop Scrollll");
			return;
		}
		
		// Only a changed offset counts, so repeated calls at one position do not inflate the
		// count.
		if (offsetX != x) {
			scrollChangeCount++;
		}

		offsetX = x;

		if (touchIsUp) {
            Utility.Log("Refresh Page Touch is up "+ x);
			// The snap decision is made here, so the pending poll is cancelled.
			if (task != null) {
				task.removeCallbacksAndMessages(null);
			}
			touchIsUp = false;

			if (velocity > 800 && scrollChangeCount > 5) {
				// Moves a page only while x lies before the last page's start, e.g. with 4 pages
				// at width 1080, x must be below 3240.
				if (x >= 0 && x < (this.getMeasuredWidth()*(maxNumberPages-1))) {
					calculateNewPage(offsetX, oldx);
				}
			} else {
                // At offset 0 the view already sits on the first page, so no snap is started.
                if (x > 0) {
                    scrollDefinedPage();
                }
			}

			scrollChangeCount = 0;
			disableTouch = false;
		}
        else {
            // Called with the same page, this only enforces the stopPage cap.
            refreshCurrentPage(currentPage);
        }

		super.onScrollChanged(x, y, oldx, oldy);
	}


    private Handler pageChangeHandler;
    /**
     * Negative pages are ignored. The delayed callback reads currentPage when it runs, and
     * removing earlier callbacks means a quick series of changes reports only the last page.
     */
    public void refreshCurrentPage(final int page) {
        if (page != currentPage && page >= 0) {
            currentPage = page;

            if (delegate != null) {
                pageChangeHandler.removeCallbacksAndMessages(null);

                pageChangeHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        delegate.scrollPagingChangePage(currentPage);
                    }
                }, 400);

            }
        }

        if (currentPage > stopPage) {
            if (stopPage != -1 && currentPage != stopPage) {
                Utility.Log("Changing? " + stopPage);
                scrollToPage(stopPage);
            }
        }
    }

    @Override
    public void fling(int velocityX) {
        velocity = Math.abs(velocityX);
        super.fling(velocityX);
    }

    /**
     * The offsetX parameter shadows the field; moving right or staying put gives currentPage + 1,
     * moving left gives currentPage - 1.
     */
    private int calculateCurrentPage (int offsetX, int oldx) {
        int currentPage_ = currentPage;
        if (offsetX - oldx >= 0) {
            currentPage_++;
        } else {
            currentPage_--;
        }

        return currentPage_;
    }

    private void calculateNewPage(int offsetX, int oldx) {
        int newPage = calculateCurrentPage(offsetX, oldx);
        // Out-of-range results, such as -1 from the first page, leave the position unchanged.
        if (newPage >= 0 && newPage <= maxNumberPages-1) {
            scrollToPage(newPage);
        }
    }

    private void scrollDefinedPage() {
        movingScroll = true;

        int defaultPageWidth = this.getMeasuredWidth();
        // Rounds to the nearest page, e.g. offset 1700 at width 1080 is 1.57, so page 2 at x 2160;
        // the delegate must be set.
        int page = Math.round((float)offsetX / (float)defaultPageWidth);

        this.smoothScrollTo(defaultPageWidth*page, 0);

		delegate.scrollPrePagingChangePage(page);

		// The page is recorded 300 ms later, while the smooth scroll runs.
		postDelayed(new Runnable() {
			@Override
			public void run() {
				refreshCurrentPage(page);
			}
		}, 300);

        velocity = 0;
    }

    public int maxNumberPages;

    public void scrollToPage(int page) {
        // Does nothing when page equals currentPage; forceRefreshPosition relies on this check.
        if (page != currentPage) {
            movingScroll = true;

            int defaultPageWidth = this.getMeasuredWidth();
            smoothScrollTo(defaultPageWidth * page, 0);

            Utility.Log("Refresh page! "+page);
            delegate.scrollPrePagingChangePage(page);
            refreshCurrentPage(page);
        }
    }

    public void forceRefreshPosition() {
        Utility.Log("Current Page? "+currentPage);
        // FORCE REFRESH
        int c = currentPage;
        // Setting -1 forces scrollToPage past its same-page check, so it scrolls and notifies
        // again.
        currentPage = -1;
        scrollToPage(c);
    }

	@Override
	public void scrollTo(int x, int y) {
		if (disableScrollTo) {
			return;
		}
		
        // While rotating, x is forced to screen width times currentPage, e.g. 1920 * 2 = 3840,
        // using screen width rather than measured width.
        if (rotating) {
            Utility.Log("Rotating????");
            if (Utility.getScreenWidth(getContext()) * currentPage != x) {
                x = Utility.getScreenWidth(getContext()) * currentPage;
            }
        }
		
		Utility.Log("Scrolling? "+tag);
		super.scrollTo(x, y);
	}

	public void forceScrollTo(int x, int y) {
		this.smoothScrollTo(x, y);
	}
    
    /**
     * true blocks single-finger touch handling in onTouchEvent until it is set back to false.
     */
    public void disableEvents(boolean events) {
		disableTouch = events;
		disableOnScroll = events;
	}

    public int getCurrentPage() {
        return this.currentPage;
    }
}
