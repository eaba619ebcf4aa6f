/*
 * Shows each Theme dialog on a bare activity after loading the configuration. It then checks the
 * latest SweetAlertDialog that Robolectric saw: its title, button texts and alert type, and that
 * pressing a button both closes it and runs the callback. The loader is a ProgressDialog kept
 * between calls. A second showLoader reuses the one on screen, while showing again after
 * hideLoader makes a new one.
 */
package com.dravato.vnp2;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import cn.pedant.SweetAlert.SweetAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** Job 20: the app's alert, question and loader dialogs. */
public class ThemeTest extends AppTestCase {
    private Activity activity;

    @Before
    public void openActivity() {
        loadConfiguration();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private SweetAlertDialog shown() {
        // The short run comes before reading, so a dialog shown from a posted task is already the
        // latest one.
        run(10);
        SweetAlertDialog d = (SweetAlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        return d;
    }

    private void press(SweetAlertDialog d, int button) {
        d.getButton(button).performClick();
        // The 300 ms wait gives the dismissal time to finish before the check that the dialog is
        // gone.
        run(300);
        assertFalse(d.isShowing());
    }

    @Test
    public void questionOfflineAndLoader() {
        // Starts at null, so a callback that never ran leaves null and the check below fails.
        Boolean[] answer = {null};
        // The dialog's title is the question text "Buy it?", and its buttons read Yes and No.
        Theme.question(activity, "Buy", "Buy it?", yes -> answer[0] = yes);
        SweetAlertDialog d = shown();
        assertEquals("Buy it?", d.getTitleText());
        assertEquals("Yes", d.getButton(SweetAlertDialog.BUTTON_CONFIRM).getText().toString());
        assertEquals("No", d.getButton(SweetAlertDialog.BUTTON_CANCEL).getText().toString());
        press(d, SweetAlertDialog.BUTTON_CONFIRM);
        assertTrue(answer[0]);
        // Cancel answers false through the same callback.
        Theme.question(activity, "Buy", "Buy it?", yes -> answer[0] = yes);
        press(shown(), SweetAlertDialog.BUTTON_CANCEL);
        assertFalse(answer[0]);
        Theme.offline(activity);
        d = shown();
        assertEquals("You are offline", d.getTitleText());
        assertEquals(SweetAlertDialog.ERROR_TYPE, d.getAlertType());
        press(d, SweetAlertDialog.BUTTON_CONFIRM);
        Theme.showLoader(activity, "Wait");
        Dialog loader = ShadowDialog.getLatestDialog();
        assertTrue(loader instanceof ProgressDialog && loader.isShowing());
        // A second showLoader while one is showing returns the same dialog instead of stacking
        // another.
        Theme.showLoader(activity, "Again");
        assertSame(loader, ShadowDialog.getLatestDialog());
        Theme.hideLoader();
        assertFalse(loader.isShowing());
        // After hideLoader a new loader is created, even with a null message.
        Theme.showLoader(activity, null);
        assertNotSame(loader, ShadowDialog.getLatestDialog());
        Theme.hideLoader();
    }

    @Test
    public void alertTypesAndButtonAction() {
        boolean[] ran = {false};
        // The type string "success" selects SUCCESS_TYPE, and the action runs when confirm is
        // pressed.
        Theme.alert(activity, "Saved", "success", "OK", () -> ran[0] = true);
        SweetAlertDialog d = shown();
        assertEquals(SweetAlertDialog.SUCCESS_TYPE, d.getAlertType());
        press(d, SweetAlertDialog.BUTTON_CONFIRM);
        assertTrue(ran[0]);
        // Without an action, this form still closes on confirm.
        Theme.alert(activity, "Careful", "warning", "OK");
        d = shown();
        assertEquals(SweetAlertDialog.WARNING_TYPE, d.getAlertType());
        press(d, SweetAlertDialog.BUTTON_CONFIRM);
        // error uses ERROR_TYPE with an OK button.
        Theme.error(activity, "Failed");
        d = shown();
        assertEquals(SweetAlertDialog.ERROR_TYPE, d.getAlertType());
        assertEquals("OK", d.getButton(SweetAlertDialog.BUTTON_CONFIRM).getText().toString());
    }
}
