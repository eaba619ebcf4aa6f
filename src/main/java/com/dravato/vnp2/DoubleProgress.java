/*
 * A ProgressBar that only forwards the three-argument constructor and adds no drawing or state of
 * its own.
 */
package com.dravato.vnp2;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * Progress bar of the reader that shows how far the pages of the edition have downloaded.
 */
public class DoubleProgress extends ProgressBar {
    public DoubleProgress(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
