/*
 * Lays out at most three adapter views, the current one and its neighbours, and turns touch
 * gestures into page changes, zoom and pan. Gestures only update scale, pageLeft, pageTop, dragX
 * and flingDirection and request a layout. onLayout turns those numbers into view positions, and
 * settle decides when the finger lifts whether to move to another view. Every page change goes
 * through setDisplayedViewIndex, which refills the views around the new index through
 * fillPageViews and saves the page with the adapter. Views that leave the window are released in
 * the adapter, so the adapter's caches follow what is held here.
 */
package com.artifex.mupdfdemo;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.PointF;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;

import com.artifex.mupdfdemo.Canvas.PageOverlay;

/**
 * Shows the views of a MuPDFPageAdapter (pages, or spreads in landscape) one at a time, fitted to
 * the view; the current index is a view index. A horizontal swipe or fling turns the page, a
 * double tap zooms in or back, a pinch zooms, a drag pans a zoomed page, and a tap opens the
 * enrichment under it or else goes to the TapActionListener.
 */
public class MuPDFReaderView extends ViewGroup {
    /**
     * A double tap at zoom 1 goes to twice the fitted size.
     */
    private static final float DOUBLE_TAP_SCALE = 2f;
    /**
     * Pinches are clamped between 1 and this value in onScale.
     */
    private static final float MAX_SCALE        = 5f;

    private MuPDFPageAdapter adapter;
    private TapActionListener tapActionListener;
    private OnChangedPageListener onChangedPageListener;
    // Views of the current page (or spread) and of its neighbours, by view index.
    private final SparseArray<View> pageViews   = new SparseArray<>();
    private int current                         = 0;
    /**
     * 1 is the page fitted to the view; it never drops below 1, since onScale clamps it and the
     * other setters use 1 or DOUBLE_TAP_SCALE.
     */
    private float scale                         = 1f;
    // Left and top of the current page at the last layout; they move when a zoomed page is panned.
    private float pageLeft                      = 0;
    private float pageTop                       = 0;
    // Horizontal drag of the pages while not zoomed.
    private float dragX                         = 0;
    // Set by a fling (1 next, -1 previous) and applied when the finger lifts.
    private int flingDirection                  = 0;
    private final GestureDetector gestureDetector;
    private final ScaleGestureDetector scaleGestureDetector;

    public MuPDFReaderView(Context context) {
        super(context);
        // onTouchEvent feeds every event to both detectors, the scale detector first.
        gestureDetector         = new GestureDetector(context, new GestureListener());
        scaleGestureDetector    = new ScaleGestureDetector(context, new ScaleListener());
    }

    public void setTapActionListener(TapActionListener listener) {
        this.tapActionListener = listener;
    }

    public void setOnChangedPageListener(OnChangedPageListener listener) {
        this.onChangedPageListener = listener;
    }

    /**
     * Starts at the first page unless setDisplayedViewIndex picks another one first.
     */
    public void setAdapter(final MuPDFPageAdapter adapter) {
        // Views of the previous adapter are detached from this layout but not released in that
        // adapter.
        removePageViews();
        this.adapter    = adapter;
        current         = 0;
        resetZoom();
        // Filling waits until the posted message runs, and is skipped if the adapter was replaced
        // meanwhile or setDisplayedViewIndex has already filled the views.
        post(new Runnable() {
            @Override
            public void run() {
                if (MuPDFReaderView.this.adapter == adapter && pageViews.size() == 0) {
                    fillPageViews();
                }
            }
        });
    }

    public int getCurrentIndex() {
        return current;
    }

    /**
     * The first (left) page of the view shown, 0-based: the page that a view's controls start at.
     */
    public int getCurrentPage() {
        // Without an adapter, the view index is returned as it is.
        return adapter == null ? current : adapter.firstPage(current);
    }

    /**
     * Shows the view that holds the page (0-based).
     */
    public void setDisplayedPage(int page) {
        // In landscape, page 4 maps to view 2, which shows pages 3 and 4.
        setDisplayedViewIndex(adapter == null ? page : adapter.viewOf(page));
    }

    /**
     * Shows the view at index (0-based: a page, or in landscape a spread) at zoom 1 and keeps its
     * first page as the edition's opening page. An index outside the views is ignored. The
     * OnChangedPageListener hears of it when the view differs from the one shown.
     */
    public void setDisplayedViewIndex(int index) {
        if (adapter == null || index < 0 || index >= adapter.getCount()) {
            return;
        }
        // Compared before current is overwritten; a repeated index still resets the zoom, refills
        // and saves the page, but does not notify the listener.
        boolean changed = index != current;
        current         = index;
        resetZoom();
        fillPageViews();
        adapter.saveCurrentPage();
        if (changed && onChangedPageListener != null) {
            onChangedPageListener.onChangedPage(current);
        }
    }

    public void release() {
        removePageViews();
        adapter                 = null;
        tapActionListener       = null;
        onChangedPageListener   = null;
    }

    private void resetZoom() {
        // pageLeft and pageTop are left as they are: at scale 1 the page fits and onLayout centres
        // it anyway.
        scale           = 1f;
        dragX           = 0;
        flingDirection  = 0;
    }

    private void removePageViews() {
        // Detaches the views without releasing them in the adapter.
        removeAllViews();
        pageViews.clear();
    }

    /**
     * When the orientation changes while open, the views are laid anew for it (pages or spreads),
     * at the view that holds the first page shown before; the OnChangedPageListener hears of it.
     */
    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (adapter == null) {
            return;
        }
        // Read before refreshOrientation switches the mode, because firstPage depends on it:
        // landscape view 2 gives page 3, which becomes portrait view 3.
        int page = adapter.firstPage(current);
        // When this returns true the adapter has already dropped its views, so the ones held here
        // are detached next.
        if (!adapter.refreshOrientation()) {
            return;
        }
        removePageViews();
        current = adapter.viewOf(page);
        resetZoom();
        fillPageViews();
        adapter.saveCurrentPage();
        if (onChangedPageListener != null) {
            onChangedPageListener.onChangedPage(current);
        }
    }

    /**
     * Holds the views of the current page and of the pages beside it, and drops the others.
     */
    private void fillPageViews() {
        // Walks backwards because removeAt shifts the later entries; views more than one index
        // from current are detached and released in the adapter.
        for (int k = pageViews.size() - 1; k >= 0; k--) {
            int i = pageViews.keyAt(k);
            if (i < current - 1 || i > current + 1) {
                removeView(pageViews.valueAt(k));
                pageViews.removeAt(k);
                adapter.releasePage(i);
            }
        }
        // Neighbours are clipped to the valid range: at view 0 only views 0 and 1 are held, and on
        // the last view only it and the one before.
        int last = Math.min(adapter.getCount() - 1, current + 1);
        for (int i = Math.max(0, current - 1); i <= last; i++) {
            if (pageViews.get(i) == null) {
                // The adapter returns its cached view when it already has one for this index.
                View view = adapter.getView(i, null, this);
                pageViews.put(i, view);
                addView(view);
            }
        }
        requestLayout();
        invalidate();
    }

    /**
     * Moves the view zoomed in or out to newScale, keeping the point (focusX, focusY) in place.
     */
    private void zoomTo(float newScale, float focusX, float focusY) {
        // A drag in progress is dropped when zooming.
        dragX       = 0;
        // Zooming from 1 to 2 about x = 300 with pageLeft 0 gives 300 - 300 * 2 = -300, so the
        // page point under the finger stays at 300.
        pageLeft    = focusX - (focusX - pageLeft) * newScale / scale;
        pageTop     = focusY - (focusY - pageTop) * newScale / scale;
        scale       = newScale;
        requestLayout();
    }

    /**
     * Turns the page after a swipe: a fling, or a drag over a quarter of the width. Swiping forward
     * on the last page is reported as onScrollToEnd.
     */
    private void settle() {
        // No page turn while zoomed, and a pending fling is dropped.
        if (adapter == null || scale > 1f) {
            flingDirection = 0;
            return;
        }
        int direction = flingDirection;
        // Without a fling, the drag decides: on a view 1080 wide, dragging 300 pixels left passes
        // 270 and goes to the next view.
        if (direction == 0 && Math.abs(dragX) > getWidth() / 4f) {
            direction = dragX < 0 ? 1 : -1;
        }
        dragX           = 0;
        flingDirection  = 0;
        // A move in either direction stops at the ends; only a forward move past the last view is
        // reported.
        if (direction > 0) {
            if (current + 1 < adapter.getCount()) {
                setDisplayedViewIndex(current + 1);
            } else if (onChangedPageListener != null) {
                onChangedPageListener.onScrollToEnd();
            }
        } else if (direction < 0 && current > 0) {
            setDisplayedViewIndex(current - 1);
        }
        // Lays out again so that a drag which did not turn the page snaps back.
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
    }

    /**
     * Each page is fitted to the view; the current one is scaled by the zoom and centred, or, when
     * larger than the view, placed at its panned position without leaving a gap at an edge. The
     * neighbours sit one view width to either side, and a drag moves them all.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width       = r - l;
        int height      = b - t;
        Point currentFit = null;

        for (int k = 0; k < pageViews.size(); k++) {
            int i       = pageViews.keyAt(k);
            View view   = pageViews.valueAt(k);
            PointF size = ((MuPDFPageAdapter.ItemView) view).getPageSize();
            // Each view is fitted to the whole view with its aspect ratio kept: a 1190 by 842
            // spread on 1920 by 1080 gives fit = min(1.613, 1.283) = 1.283 and 1526 by 1080.
            float fit   = Math.min(width / size.x, height / size.y);
            Point pageFit = new Point(Math.round(size.x * fit), Math.round(size.y * fit));

            int w, h, left, top;
            if (i == current) {
                w       = Math.round(pageFit.x * scale);
                h       = Math.round(pageFit.y * scale);
                // A page wider than the view is kept between width - w and 0, so no gap opens at
                // either edge: at scale 2 a page 1080 wide on a view 1080 wide allows left from
                // -1080 to 0.
                left    = w <= width ? (width - w) / 2 : Math.round(Math.max(width - w, Math.min(0, pageLeft)));
                top     = h <= height ? (height - h) / 2 : Math.round(Math.max(height - h, Math.min(0, pageTop)));
                // The clamped position is stored back, so the next pan starts from it.
                pageLeft    = left;
                pageTop     = top;
                currentFit  = pageFit;
            } else {
                w       = pageFit.x;
                h       = pageFit.y;
                // Neighbours stay at zoom 1 and sit one view width away per index step, so a drag
                // brings the next one into view.
                left    = (width - w) / 2 + (i - current) * width;
                top     = (height - h) / 2;
            }
            left += Math.round(dragX);

            // The page view and its overlays read the size at zoom 1 from here while laid out.
            MuPDFPageAdapter.pageSizes = pageFit;
            view.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
            view.layout(left, top, left + w, top + h);
        }
        if (currentFit != null) {
            // Set once more after the loop, so the static value ends as the current view's fit
            // whatever order the views were laid out in.
            MuPDFPageAdapter.pageSizes = currentFit;
        }
    }

    /**
     * All touches are handled here: the page views and their overlays get none.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        scaleGestureDetector.onTouchEvent(ev);
        gestureDetector.onTouchEvent(ev);
        int action = ev.getActionMasked();
        // settle runs after the gesture detector has seen the up event, so a fling reported on
        // that same event is already in flingDirection.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            settle();
        }
        return true;
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true here is needed for the detector to report the scroll, fling and taps
            // that follow.
            flingDirection = 0;
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // No panning during a pinch, because zoomTo already moves the page around the pinch
            // focus.
            if (scaleGestureDetector.isInProgress()) {
                return true;
            }
            if (scale > 1f) {
                // distanceX is the previous position minus the new one, so subtracting it moves
                // the page with the finger; onLayout clamps the result.
                pageLeft    -= distanceX;
                pageTop     -= distanceY;
            } else {
                dragX       -= distanceX;
            }
            requestLayout();
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Only a mostly horizontal fling at zoom 1 counts; a leftward one, with negative
            // velocity, means the next view.
            if (scale <= 1f && Math.abs(velocityX) > Math.abs(velocityY)) {
                flingDirection = velocityX < 0 ? 1 : -1;
            }
            return true;
        }

        /**
         * A tap on an enrichment of the current page opens it; any other tap is a single tap.
         */
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            View view = pageViews.get(current);
            if (view != null) {
                int[] location = new int[2];
                // overlayAt takes screen coordinates, so the event's offset inside this view is
                // added to the view's position on screen.
                getLocationOnScreen(location);
                PageOverlay overlay = ((MuPDFPageAdapter.ItemView) view).overlayAt(
                        location[0] + Math.round(e.getX()), location[1] + Math.round(e.getY()));
                if (overlay != null) {
                    overlay.onClick();
                    return true;
                }
            }
            if (tapActionListener != null) {
                tapActionListener.onSingleTap();
            }
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // At zoom 1 the tap zooms in about its own point; at any larger zoom, a pinched one
            // included, it goes back to fit.
            boolean zoomIn = scale <= 1f;
            if (zoomIn) {
                zoomTo(DOUBLE_TAP_SCALE, e.getX(), e.getY());
            } else {
                resetZoom();
                requestLayout();
            }
            if (tapActionListener != null) {
                tapActionListener.onDoubleTap(zoomIn);
            }
            return true;
        }
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // The pinch factor multiplies the current scale and is clamped to 1..5: at 4, a factor
            // of 1.5 gives 5, not 6.
            float newScale = Math.max(1f, Math.min(MAX_SCALE, scale * detector.getScaleFactor()));
            zoomTo(newScale, detector.getFocusX(), detector.getFocusY());
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            if (tapActionListener != null) {
                // Reported once per pinch, with the clamped final scale.
                tapActionListener.zoomScale(scale);
            }
        }
    }
}
