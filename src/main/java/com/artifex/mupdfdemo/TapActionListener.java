package com.artifex.mupdfdemo;

/**
 * Receives the taps and zoom changes of a MuPDFReaderView.
 */
public interface TapActionListener {
    /**
     * A single tap that did not hit a page overlay.
     */
    void onSingleTap();

    /**
     * The zoom scale at the end of a pinch; 1.0 is the page fitted to the view.
     */
    void zoomScale(float scale);

    /**
     * A double tap; zoomedIn is true when it zoomed in and false when it went back to fit.
     */
    void onDoubleTap(boolean zoomedIn);
}
