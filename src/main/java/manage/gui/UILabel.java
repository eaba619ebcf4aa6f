/*
 * TextView subclass with one helper that measures the label's current text using the label's own
 * paint.
 */
package manage.gui;

import android.content.Context;
import android.graphics.Rect;
import android.widget.TextView;

/**
 * TextView that can measure the bounds of its current text.
 */
public class UILabel extends TextView {
    public UILabel(Context context) {
        super(context);
    }

    /**
     * Bounds of the whole text drawn on one line with the label's current paint (font and size).
     */
    public Rect getTextBounds() {
        Rect bounds = new Rect();
        String text = getText().toString();
        // The Rect is relative to the text origin on the baseline, so its top is usually negative.
        getPaint().getTextBounds(text, 0, text.length(), bounds);
        return bounds;
    }
}
