/*
 * Activity base that installs a filled UIView root, tinted with the main style color, as its
 * content. It answers navigation-bar back and close clicks and sends the hardware back key through
 * backActivity unless disableBackButton is set. It is also a MessageReceiver, and onDestroy marks
 * it as no longer running and removes it from MessageHandlerManager's listeners.
 */
package manage.gui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.dravato.vnp2.R;

import java.util.HashMap;

import manage.components.RelativeHelper;
import manage.components.Style;
import manage.message.MessageHandlerManager;
import manage.message.MessageReceiver;

public class UIViewController extends Activity implements UINavigationBar.UINavigationBarActions, MessageReceiver {
    public UIView view;
    private UIViewBaseController baseView;
    private boolean disableBackButton;
    /**
     * Unboxed in backActivity, so it must not be set to null.
     */
    protected Boolean customBackAnimation = false;

    protected Boolean isRunning = true; // Usado para saber que no estoy destruido

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        view = new UIView(this);
        view.setLayoutParams(RelativeHelper.fill());
        view.setBackgroundColor(Style.getMainColor());
        setContentView(view);
    }

    public UIView getView() {
        return view;
    }

    public UIViewBaseController getBaseView() {
        return baseView;
    }

    public boolean isDisableBackButton() {
        return disableBackButton;
    }

    public void setDisableBackButton(boolean disableBackButton) {
        this.disableBackButton = disableBackButton;
    }

    public void addSubView(View view) {
        getView().addView(view);
    }

    /**
     * With back disabled, the close icon still ends the activity, only without backActivity's
     * custom transition. clickOnBackIcon behaves the same way.
     */
    @Override
    public void clickOnCloseIcon() {
        if (!isDisableBackButton()) {
            backActivity();
        } else {
            finish();
        }
    }

    @Override
    public void clickOnBackIcon() {
        if (!isDisableBackButton()) {
            backActivity();
        } else {
            finish();
        }
    }

    /**
     * extras must be non-null, since its key set is iterated. Each entry becomes a String extra on
     * the intent.
     */
    public void pushActivity(Class cls, HashMap<String, String> extras) {
        Intent intent = new Intent(this, cls);
        for (String key : extras.keySet()) {
            String value = extras.get(key);
            intent.putExtra(key, value);
        }
        startActivity(intent);
    }

    /**
     * overridePendingTransition follows finish() directly, which is where it takes effect. The
     * push_right animations are used only when customBackAnimation is true.
     */
    public void backActivity() {
        finish();
        if (customBackAnimation)
            overridePendingTransition(R.anim.push_right_out, R.anim.push_right_in);
    }

    /**
     * With back disabled, the key falls through to the default Activity handling; only the enabled
     * branch takes it here.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK)) { //back code
            if (!isDisableBackButton()) {
                backActivity();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void messageReceived(Object sender, String messageName, final Object param) {
    }

    public void hideStatusBar() {
        // setSystemUiVisibility replaces the whole flag set, so any other system-UI flags are
        // cleared.
        final int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN;
        final View decorView = getWindow().getDecorView();
        decorView.setSystemUiVisibility(uiOptions);
    }

    public void showStatusBar() {
        // SYSTEM_UI_FLAG_VISIBLE is 0, so this clears every system-UI flag, fullscreen included.
        final int uiOptions = View.SYSTEM_UI_FLAG_VISIBLE;
        final View decorView = getWindow().getDecorView();
        decorView.setSystemUiVisibility(uiOptions);
    }

    @Override
    protected void onDestroy() {
        // Set before unregistering, so code that checks isRunning sees the activity as gone from
        // here on.
        isRunning = false;

        MessageHandlerManager.sharedManager().removeListener(this);
        super.onDestroy();
    }
}
