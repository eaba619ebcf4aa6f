/*
 * Gives every reader test a freshly launched main activity, plus helpers for driving the reader as
 * a user would. reader opens an edition through PdfActivity.open, the path the app uses, then
 * takes the started activity from the main one and waits for it to load. all and find walk the
 * view tree, and field reads private members by reflection. The alert helpers read and answer the
 * latest dialog, while touch and tap send raw touch events to the reader view.
 */
package com.artifex.mupdfdemo;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.dravato.vnp2.AppTestCase;
import com.dravato.vnp2.AppViewActivity;
import com.dravato.vnp2.DoubleProgress;

import org.junit.Before;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import cn.pedant.SweetAlert.SweetAlertDialog;
import manage.Utility;

import static org.robolectric.Shadows.shadowOf;

/** Base of the reader's tests: the app started, then editions opened as the app opens them. */
public abstract class ReaderTestCase extends AppTestCase {
    protected AppViewActivity main;

    @Before
    public void startApp() {
        // The last reader is forgotten, so a reader left by an earlier test is not jumped instead
        // of a new one being opened.
        PdfActivity.pdfActivity = null;
        main = launch(null);
        // Starts made during launch are dropped, so the next started activity is the reader.
        shadowOf(main).clearNextStartedActivities();
    }

    /** Opens the edition at that page and waits until its pages are in or it has closed. */
    protected PdfActivity reader(String edition, int page) {
        PdfActivity.open(edition, page);
        PdfActivity a = open(Utility.mainActivity, PdfActivity.class);
        // The wait ends when the reader view exists and progress reaches 100, or when there is no
        // manager, so a reader that closes without loading also returns.
        await(() -> a.pdfManager == null || a.pdfManager.pdfReader != null
                && find(a.pdfManager, DoubleProgress.class).getProgress() == 100);
        return a;
    }

    /**
     * Searches depth-first in child order; a view that matches is not searched further for
     * matching children.
     */
    protected static <T extends View> List<T> all(View v, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(v)) {
            found.add(type.cast(v));
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                found.addAll(all(((ViewGroup) v).getChildAt(i), type));
            }
        }
        return found;
    }

    protected static <T extends View> T find(View v, Class<T> type) {
        List<T> found = all(v, type);
        return found.isEmpty() ? null : found.get(0);
    }

    /** A private view of the reader screen, by field name. */
    @SuppressWarnings("unchecked")
    protected static <T> T field(Object o, String name) {
        try {
            // getDeclaredField looks only at the object's own class and not its superclasses; a
            // missing field fails the test.
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return (T) f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    protected static SweetAlertDialog alert() {
        // Only a SweetAlertDialog counts, so any other kind of latest dialog gives null.
        return ShadowDialog.getLatestDialog() instanceof SweetAlertDialog ? (SweetAlertDialog) ShadowDialog.getLatestDialog() : null;
    }

    protected static String alertTitle() {
        SweetAlertDialog d = alert();
        // A dialog that is no longer showing gives null, so awaiting a title waits for the dialog
        // to appear.
        return d != null && d.isShowing() ? d.getTitleText() : null;
    }

    protected static void confirm(boolean yes) {
        alert().getButton(yes ? SweetAlertDialog.BUTTON_CONFIRM : SweetAlertDialog.BUTTON_CANCEL).performClick();
    }

    /** A finger down and up on the reader at (x, y) of the reader, at that time. */
    protected static void touch(View reader, float x, float y, long at) {
        reader.dispatchTouchEvent(MotionEvent.obtain(at, at, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up comes 10 after the down at the same point, so no movement is seen.
        reader.dispatchTouchEvent(MotionEvent.obtain(at, at + 10, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** A single tap on the reader over the middle of the target view. */
    protected void tap(View reader, View target) {
        int[] r = new int[2];
        int[] t = new int[2];
        reader.getLocationOnScreen(r);
        target.getLocationOnScreen(t);
        // Converts screen positions to the reader's own coordinates: the target's screen x minus
        // the reader's, plus half the target's width. For example, a target 40 wide at screen x
        // 110 over a reader at 10 gives x 120.
        touch(reader, t[0] - r[0] + target.getWidth() / 2f, t[1] - r[1] + target.getHeight() / 2f, SystemClock.uptimeMillis());
        // Time is let pass so the tap is handled before the test checks its result.
        run(400);
    }
}
