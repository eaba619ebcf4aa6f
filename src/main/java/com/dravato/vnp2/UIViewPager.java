/*
 * A plain View with only the context constructor; it draws nothing and holds no pages.
 */
package com.dravato.vnp2;

import android.content.Context;
import android.view.View;

/**
 * Pager view that PdfCarousel keeps a field for.
 */
public class UIViewPager extends View {
    public UIViewPager(Context context) {
        super(context);
    }
}
