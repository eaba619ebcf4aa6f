/*
 * Every helper fetches the view's params through params, changes one field or rule, and writes
 * them back with setLayoutParams so the view is laid out again. Because params returns the view's
 * existing RelativeLayout params, calls add up: a rule, a size and margins set one after another
 * all land on the same object. The rules only take effect while the view sits inside a
 * RelativeLayout.
 */
package manage.components;

import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import manage.Utility;

/**
 * Static helpers that set RelativeLayout rules, sizes and margins on a view's
 * RelativeLayout.LayoutParams. Sizes and margins given without the pixel flag are dp values and
 * are converted to pixels.
 */
public class RelativeHelper {

    /**
     * Params that fill the parent in both directions.
     */
    public static RelativeLayout.LayoutParams fill() {
        return new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
    }

    public static void center(View v) {
        addRule(v, RelativeLayout.CENTER_IN_PARENT);
    }

    public static void centerVertical(View v) {
        addRule(v, RelativeLayout.CENTER_VERTICAL);
    }

    public static void centerHorizontal(View v) {
        addRule(v, RelativeLayout.CENTER_HORIZONTAL);
    }

    public static void alignLeft(View v) {
        addRule(v, RelativeLayout.ALIGN_PARENT_LEFT);
    }

    public static void alignTop(View v) {
        addRule(v, RelativeLayout.ALIGN_PARENT_TOP);
    }

    public static void alignBottom(View v) {
        addRule(v, RelativeLayout.ALIGN_PARENT_BOTTOM);
    }

    /**
     * The anchor must carry an id, since the rule refers to it by id.
     */
    public static void below(View v, View anchor) {
        // The rule keeps only the id read now, so the anchor must be in the same RelativeLayout
        // and its id must not change afterwards.
        addRule(v, RelativeLayout.BELOW, anchor);
    }

    public static void above(View v, View anchor) {
        addRule(v, RelativeLayout.ABOVE, anchor);
    }

    /**
     * Aligns the view's top edge with the anchor's top edge.
     */
    public static void alignMarginTop(View v, View anchor) {
        addRule(v, RelativeLayout.ALIGN_TOP, anchor);
    }

    /**
     * Aligns the view's right edge with the anchor's right edge.
     */
    public static void alignMarginRight(View v, View anchor) {
        addRule(v, RelativeLayout.ALIGN_RIGHT, anchor);
    }

    /**
     * Width and height in dp.
     */
    public static void setSize(View v, int width, int height) {
        setSize(v, width, height, false);
    }

    /**
     * With alreadyPixels the width and height are used as given, otherwise they are dp values.
     */
    public static void setSize(View v, int width, int height, boolean alreadyPixels) {
        RelativeLayout.LayoutParams params = params(v);
        // At density 2.0, setSize(v, 100, 50) gives 200 by 100 pixels; the negative MATCH_PARENT
        // and WRAP_CONTENT constants must go with alreadyPixels, since scaling -1 at that density
        // yields -2, which is WRAP_CONTENT.
        params.width = alreadyPixels ? width : Utility.convertPxToDpiInt(width);
        params.height = alreadyPixels ? height : Utility.convertPxToDpiInt(height);
        v.setLayoutParams(params);
    }

    public static void marginLeft(View v, int margin) {
        RelativeLayout.LayoutParams params = params(v);
        // The left and right margins have no pixel flag and always convert from dp.
        params.leftMargin = Utility.convertPxToDpiInt(margin);
        v.setLayoutParams(params);
    }

    public static void marginTop(View v, int margin) {
        marginTop(v, margin, false);
    }

    public static void marginTop(View v, int margin, boolean alreadyPixels) {
        RelativeLayout.LayoutParams params = params(v);
        params.topMargin = alreadyPixels ? margin : Utility.convertPxToDpiInt(margin);
        v.setLayoutParams(params);
    }

    public static void marginRight(View v, int margin) {
        RelativeLayout.LayoutParams params = params(v);
        params.rightMargin = Utility.convertPxToDpiInt(margin);
        v.setLayoutParams(params);
    }

    public static void marginBottom(View v, int margin) {
        marginBottom(v, margin, false);
    }

    public static void marginBottom(View v, int margin, boolean alreadyPixels) {
        RelativeLayout.LayoutParams params = params(v);
        params.bottomMargin = alreadyPixels ? margin : Utility.convertPxToDpiInt(margin);
        v.setLayoutParams(params);
    }

    private static void addRule(View v, int verb) {
        RelativeLayout.LayoutParams params = params(v);
        // A verb without an anchor is stored as true; earlier rules stay, so alignTop followed by
        // alignBottom keeps both.
        params.addRule(verb);
        v.setLayoutParams(params);
    }

    private static void addRule(View v, int verb, View anchor) {
        RelativeLayout.LayoutParams params = params(v);
        params.addRule(verb, anchor.getId());
        v.setLayoutParams(params);
    }

    /**
     * The view's own RelativeLayout params, or new ones. New params keep the size (and margins)
     * of other params the view has, and wrap the content when it has none.
     */
    private static RelativeLayout.LayoutParams params(View v) {
        ViewGroup.LayoutParams current = v.getLayoutParams();
        if (current instanceof RelativeLayout.LayoutParams) {
            // The live params are changed in place; setLayoutParams is still called afterwards so
            // the change triggers a new layout.
            return (RelativeLayout.LayoutParams) current;
        }
        if (current instanceof ViewGroup.MarginLayoutParams) {
            // Copying from MarginLayoutParams keeps width, height and all four margins; plain
            // params keep only the size.
            return new RelativeLayout.LayoutParams((ViewGroup.MarginLayoutParams) current);
        }
        if (current != null) {
            return new RelativeLayout.LayoutParams(current);
        }
        // A view never given params starts wrapping its content, so margins and rules can be set
        // before any size.
        return new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
    }
}
