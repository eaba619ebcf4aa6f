/*
 * A mutable rectangle of four public floats that holds page fractions until scale() turns them
 * into pixels of one page view.
 */
package com.artifex.mupdfdemo;

/**
 * Rectangle of a link on a page. PageOverlay builds it from fractions of the page (0 to 1), and
 * scale() turns those into pixels of a page of the given size.
 */
public class LinkInfo {
    public float left;
    public float top;
    public float right;
    public float bottom;

    public LinkInfo(float l, float t, float r, float b) {
        left    = l;
        top     = t;
        right   = r;
        bottom  = b;
    }

    /**
     * Scales the rectangle in place, horizontally by w and vertically by h: fractions 0.10 to 0.40
     * on a page 600 wide become 60 to 240.
     */
    public void scale(float w, float h) {
        // Works in place, so a second call scales the pixel values again.
        left    *= w;
        top     *= h;
        right   *= w;
        bottom  *= h;
    }
}
