package manage.gui;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dravato.vnp2.AppTestCase;
import com.joanzapata.iconify.Iconify;
import com.joanzapata.iconify.fonts.FontAwesomeModule;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

import manage.message.MessageHandlerManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job 31: the navigation bar of UIViewBaseController and its buttons and top alert. */
public class UINavigationBarTest extends AppTestCase {
    private UIViewController controller;

    private UIViewBaseController base() {
        loadConfiguration();
        Iconify.with(new FontAwesomeModule());
        controller = Robolectric.buildActivity(UIViewController.class).setup().get();
        UIViewBaseController base = new UIViewBaseController(controller, controller);
        controller.addSubView(base);
        base.enableNavigationBar();
        return base;
    }

    private static int count(UINavigationBar bar, String text) {
        int n = 0;
        for (View v : bar.subviews()) {
            n += v instanceof TextView && text.equals(((TextView) v).getText().toString()) ? 1 : 0;
        }
        return n;
    }

    @Test
    public void titleLogoButtonsAndBackIcon() {
        UIViewBaseController base = base();
        UINavigationBar bar = base.getNavigationBar();
        assertEquals(View.VISIBLE, bar.getVisibility());
        bar.setTitle("action.ok");
        assertEquals("OK", bar.getTitle().getText().toString());

        List<String> sent = new ArrayList<>();
        MessageHandlerManager.sharedManager().listenToMessage("changeMainTab", (s, name, p) -> sent.add(name));
        bar.enableImage(120, 40).performClick();
        assertEquals(View.GONE, bar.getTitle().getVisibility());
        assertEquals(List.of("changeMainTab"), sent);
        bar.removeImage();
        assertEquals(View.VISIBLE, bar.getTitle().getVisibility());

        bar.setLeftButton("Edit");
        bar.setLeftButton("Done").performClick();
        assertEquals(0, count(bar, "Edit"));
        assertEquals(1, count(bar, "Done"));
        bar.addImageButton(RelativeLayout.ALIGN_PARENT_RIGHT, null, new ColorDrawable());
        ImageView button = bar.addImageButton(RelativeLayout.ALIGN_PARENT_RIGHT, null, new ColorDrawable());
        assertEquals(bar.getChildCount() - 1, bar.indexOfChild(button));

        bar.showBackButton();
        bar.showBackButton();
        int children = bar.getChildCount();
        bar.removeBackIcon();
        assertEquals(children - 1, bar.getChildCount());
        bar.showBackButton();
        bar.backIcon.performClick();
        assertTrue(controller.isFinishing());
    }

    @Test
    public void topAlertPushesContentDownAndCloseIconFinishes() {
        UIViewBaseController base = base();
        run(50);
        assertEquals(base.navigationBar.getBottom(), base.getView().getTop());
        base.showTopAlert("Saved");
        run(50);
        assertEquals("Saved", base.notificationView.getText().toString());
        assertEquals(base.notificationView.getBottom(), base.getView().getTop());
        assertTrue(base.getView().getTop() > base.navigationBar.getBottom());
        base.hideTopAlert();
        run(50);
        assertEquals(base.navigationBar.getBottom(), base.getView().getTop());
        assertEquals("", base.notificationView.getText().toString());

        base.navigationBar.enableCloseIcon();
        assertFalse(controller.isFinishing());
        base.navigationBar.getCloseIcon().performClick();
        assertTrue(controller.isFinishing());
    }
}
