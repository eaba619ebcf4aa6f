package manage.gui;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.RelativeLayout;

import com.dravato.vnp2.AppTestCase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

/** Job 34: UIView frames, corner backgrounds, subviews and the loader dialog. */
public class UIViewTest extends AppTestCase {

    private static void frame(View v, int left, int top, int width, int height) {
        RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) v.getLayoutParams();
        assertEquals(List.of(left, top, width, height), List.of(p.leftMargin, p.topMargin, p.width, p.height));
    }

    @Test
    @Config(qualifiers = "+xhdpi")
    public void framesBackgroundSubviewsAndLoader() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        UIView root = new UIView(a);
        a.setContentView(root);
        UIView v = new UIView(a);
        root.addView(v);
        assertNotEquals(View.NO_ID, v.getId());
        assertNotEquals(root.getId(), v.getId());

        v.setFrame(new CGRect(10, 20, 100, 50));
        frame(v, 20, 40, 200, 100);
        v.setPosition(5, 6);
        frame(v, 5, 6, 200, 100);
        v.setFramePixels(10, 20, 100, 50);
        frame(v, 10, 20, 100, 50);
        v.setFrameScaled(10, 20, 100, 50);
        frame(v, 20, 40, 200, 100);
        v.fitParent();
        v.setPosition(5, 6);
        frame(v, 5, 6, -1, -1);

        v.setCornerBackgroundRadius(Color.RED, 8, 2, Color.BLUE);
        GradientDrawable bg = (GradientDrawable) v.getBackground();
        assertEquals(Color.RED, bg.getColor().getDefaultColor());
        assertEquals(8, bg.getCornerRadius(), 0.01);

        List<View> children = root.subviews();
        assertEquals(List.of(v), children);
        children.clear();
        assertEquals(1, root.getChildCount());
        v.removeFromSuperView();
        v.removeFromSuperView();
        assertEquals(0, root.getChildCount());

        root.showLoader();
        Dialog first = ShadowDialog.getLatestDialog();
        root.showLoader();
        assertEquals(1, new HashSet<>(ShadowDialog.getShownDialogs()).size());
        assertTrue(first.isShowing());
        root.hideLoader();
        assertFalse(first.isShowing());
        root.showLoader();
        assertNotSame(first, ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
