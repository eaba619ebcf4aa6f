package manage.gui;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dravato.vnp2.AppTestCase;
import com.dravato.vnp2.Configuration;
import com.dravato.vnp2.R;
import com.dravato.vnp2.menu.TopBackNavigationBar;
import com.dravato.vnp2.menu.TopBar;
import com.joanzapata.iconify.Iconify;
import com.joanzapata.iconify.fonts.FontAwesomeModule;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import manage.message.MessageHandlerManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 29: ContentView's loader overlay, top bar and back bar. */
public class ContentViewTest extends AppTestCase {
    private Activity activity;

    private ContentView view() {
        Iconify.with(new FontAwesomeModule());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        ContentView v = new ContentView(activity);
        activity.setContentView(v);
        return v;
    }

    private static int colour(View v) {
        return ((ColorDrawable) v.getBackground()).getColor();
    }

    @Test
    public void loaderTopBarAndBackBarThatFinishes() {
        ContentView v = view();
        v.activity = activity;
        v.showLoading();
        TextView label = (TextView) v.loading.getChildAt(1);
        assertEquals("Loading", label.getText().toString());
        assertEquals(17, label.getTextSize(), 0.1);
        assertEquals(Color.WHITE, label.getCurrentTextColor());
        assertEquals(0xFF333333, colour(v.loading));
        assertTrue(v.loading.onTouchEvent(null));

        List<String> sent = new ArrayList<>();
        MessageHandlerManager.sharedManager().listenToMessage("showMenu", (s, name, p) -> sent.add(name));
        v.addTab();
        TopBar top = v.getTopBar();
        assertEquals(60, top.getLayoutParams().height);
        assertEquals(0xFF1E5AA8, colour(top));
        top.getChildAt(0).performClick();
        assertEquals(List.of("showMenu"), sent);

        loadConfiguration();
        AtomicBoolean saved = new AtomicBoolean();
        Configuration.shared.loadResources(saved::set);
        await(saved::get);
        v.createNavigationBar();
        TopBackNavigationBar bar = v.getNavigationBar();
        assertNotNull(((ImageView) bar.getChildAt(2)).getDrawable());
        bar.setTitle("News");
        assertEquals("News", bar.getTitle());
        assertEquals(0xFF17457F, colour(bar.getChildAt(0)));
        TextView title = (TextView) bar.getChildAt(1);
        assertEquals(18, title.getTextSize(), 0.1);
        assertEquals(Color.WHITE, title.getCurrentTextColor());
        assertTrue(title.getTypeface() != null && title.getTypeface() != Typeface.DEFAULT);
        bar.getChildAt(2).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(R.anim.push_right_out, shadowOf(activity).getPendingTransitionEnterAnimationResourceId());
    }

    @Test
    public void loaderIsMadeOnceAndRemoved() {
        ContentView v = view();
        v.showLoading();
        LoaderView loader = v.loading;
        assertNotNull(((ImageView) loader.getChildAt(0)).getDrawable());
        v.addView(new View(activity));
        v.showLoading();
        assertEquals(loader, v.getChildAt(v.getChildCount() - 1));
        assertEquals(2, v.getChildCount());
        v.removeLoading();
        assertNull(v.loading);
        assertEquals(1, v.getChildCount());

        v.createNavigationBar();
        v.getNavigationBar().getChildAt(2).performClick();
        assertFalse(activity.isFinishing());
    }

    @Test
    @Config(qualifiers = "sw600dp-w800dp-h1280dp-port-mdpi")
    public void tabletHasNoMenuButtonNorBarColour() {
        ContentView v = view();
        v.addTab();
        assertNull(v.getBackground());
        assertEquals(0, v.getTopBar().getChildCount());
    }
}
