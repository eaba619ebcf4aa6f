package manage.gui;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.dravato.vnp2.AppTestCase;
import com.dravato.vnp2.R;
import com.dravato.vnp2.WebViewActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import manage.message.MessageHandlerManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 30: UIViewController's root view, back handling, pushes and status bar. */
public class UIViewControllerTest extends AppTestCase {

    /** A controller that keeps the messages it receives. */
    public static class Probe extends UIViewController {
        final List<String> received = new ArrayList<>();

        @Override
        public void messageReceived(Object sender, String name, Object param) {
            received.add(name);
        }
    }

    private ActivityController<Probe> start() {
        loadConfiguration();
        return Robolectric.buildActivity(Probe.class).setup();
    }

    @Test
    public void rootBackKeyPushAndStatusBar() {
        Probe c = start().get();
        assertSame(c.getView(), ((ViewGroup) c.findViewById(android.R.id.content)).getChildAt(0));
        assertEquals(Color.parseColor("#1E5AA8"), ((ColorDrawable) c.getView().getBackground()).getColor());

        c.pushActivity(WebViewActivity.class, new HashMap<>(Map.of("url", "http://example.com/", "title", "T")));
        Intent next = shadowOf(c).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("http://example.com/", next.getStringExtra("url"));
        assertEquals("T", next.getStringExtra("title"));

        View decor = c.getWindow().getDecorView();
        c.hideStatusBar();
        assertEquals(View.SYSTEM_UI_FLAG_FULLSCREEN, decor.getSystemUiVisibility());
        c.showStatusBar();
        assertEquals(View.SYSTEM_UI_FLAG_VISIBLE, decor.getSystemUiVisibility());

        c.customBackAnimation = true;
        assertTrue(c.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(c.isFinishing());
        assertEquals(R.anim.push_right_out, shadowOf(c).getPendingTransitionEnterAnimationResourceId());
        assertEquals(R.anim.push_right_in, shadowOf(c).getPendingTransitionExitAnimationResourceId());
    }

    @Test
    public void iconsFinishAnimatedOnlyWhenAskedAndBackAllowed() {
        Probe c = start().get();
        c.clickOnBackIcon();
        assertTrue(c.isFinishing());
        assertNotEquals(R.anim.push_right_out, shadowOf(c).getPendingTransitionEnterAnimationResourceId());

        Probe d = start().get();
        d.customBackAnimation = true;
        d.setDisableBackButton(true);
        d.clickOnCloseIcon();
        assertTrue(d.isFinishing());
        assertNotEquals(R.anim.push_right_out, shadowOf(d).getPendingTransitionEnterAnimationResourceId());
    }

    @Test
    public void destroyedControllerHearsNoMore() {
        ActivityController<Probe> controller = start();
        Probe c = controller.get();
        MessageHandlerManager.sharedManager().listenToMessage("changeMainTab", c);
        MessageHandlerManager.sharedManager().sendMessage("changeMainTab", null, null);
        controller.pause().stop().destroy();
        MessageHandlerManager.sharedManager().sendMessage("changeMainTab", null, null);
        assertEquals(List.of("changeMainTab"), c.received);
    }
}
