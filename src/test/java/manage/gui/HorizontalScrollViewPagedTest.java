package manage.gui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.dravato.vnp2.AppTestCase;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** Job 32: HorizontalScrollViewPaged snaps to pages, flings one page on and keeps its stop page. */
public class HorizontalScrollViewPagedTest extends AppTestCase implements ScrollPagingInterface {
    private final List<Integer> changed = new ArrayList<>();
    private HorizontalScrollViewPaged pager;

    @Override
    public void scrollPrePagingChangePage(int page) {
    }

    @Override
    public void scrollPagingChangePage(int page) {
        changed.add(page);
    }

    private int width() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        pager = new HorizontalScrollViewPaged(a);
        pager.delegate = this;
        pager.maxNumberPages = 3;
        LinearLayout row = new LinearLayout(a);
        for (int i = 0; i < 3; i++) {
            row.addView(new View(a), new LinearLayout.LayoutParams(pager.getResources().getDisplayMetrics().widthPixels, 100));
        }
        pager.addView(row);
        a.setContentView(pager);
        run(50);
        return pager.getWidth();
    }

    /** A finger that moves left by step px per move, ms apart, then lifts after lift ms. */
    private void drag(int moves, int step, long ms, long lift) {
        long down = SystemClock.uptimeMillis();
        int x = 300;
        pager.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, 50, 0));
        for (int i = 1; i <= moves; i++) {
            pager.dispatchTouchEvent(MotionEvent.obtain(down, down + i * ms, MotionEvent.ACTION_MOVE, x - i * step, 50, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(down, down + moves * ms + lift, MotionEvent.ACTION_UP, x - moves * step, 50, 0));
    }

    /** Lets the scroll run on, drawing as frames would. */
    private int settle() {
        for (int i = 0; i < 60; i++) {
            ((View) pager.getParent()).draw(new Canvas(Bitmap.createBitmap(pager.getWidth(), 100, Bitmap.Config.ARGB_8888)));
            run(16);
        }
        return pager.getScrollX();
    }

    @Test
    public void slowDragSnapsToTheNearestPage() {
        int w = width();
        drag(10, 25, 100, 500);
        assertEquals(w, settle());
        assertEquals(1, pager.getCurrentPage());
        assertEquals(List.of(1), changed);
    }

    @Test
    public void flingMovesOnePageOnAndStopPageHolds() {
        int w = width();
        drag(8, 12, 10, 10);
        assertEquals(w, settle());
        assertEquals(1, pager.getCurrentPage());

        pager.stopPage = 1;
        pager.goToPage(2);
        assertEquals(w, settle());
        assertEquals(1, pager.getCurrentPage());
        assertEquals(List.of(1, 1), changed);
    }
}
