/*
 * Supplies shared styling on demand: label builds a TextView with the given text, colour and sp
 * size in the medium typeface, and the font getters load the Rubik resources through the static
 * Utility.context, so that context must be set before any call. The main colour is read from Theme
 * under color_primary on every call rather than stored.
 */
package manage.components;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.dravato.vnp2.R;
import com.dravato.vnp2.Theme;

import manage.Utility;

/**
 * The library's shared look: the main colour, the Rubik fonts and plain labels built with them.
 */
public class Style {

    /**
     * A label in the medium font; size is in sp.
     */
    public static TextView label(Context context, String text, int color, float size) {
        TextView label = new TextView(context);
        label.setText(text);
        label.setTextColor(color);
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
        label.setTypeface(getFontMedium());
        return label;
    }

    /**
     * The theme's primary colour, so the theme must be loaded.
     */
    public static int getMainColor() {
        return Theme.color("color_primary");
    }

    public static Typeface getFontMedium() {
        return ResourcesCompat.getFont(Utility.context, R.font.rubik_medium);
    }

    public static Typeface getFontBold() {
        return ResourcesCompat.getFont(Utility.context, R.font.rubik_bold);
    }
}
