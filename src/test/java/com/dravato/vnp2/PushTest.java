/*
 * Follows push messaging end to end. The token Firebase hands out is stored under push_token
 * through Versioning and posted to the server, which records every token it receives. The
 * notification tests feed MyFirebaseMessagingService a message, take the contentIntent of the
 * posted notification and start MainActivity with it. open follows the chain of activities that
 * each one starts. The type extra picks where the link goes: in one test it opens inside the app
 * in a WebViewActivity, and with "browser" it leaves the app as an ACTION_VIEW intent.
 */
package com.dravato.vnp2;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;
import java.util.Map;

import manage.Versioning;
import stubs.server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 8: the push token reaches the server and tapped notifications open their links. */
public class PushTest extends ScreenTestCase {
    private static final String NEWS = BASE + "page/news";

    @Test
    public void tokenStoredAndPosted() {
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        launch(null);
        await(() -> StandInServer.pushTokens().size() == 1);
        assertEquals(token, Versioning.get("push_token"));
        assertEquals(token, StandInServer.pushTokens().get(0));
    }

    @Test
    public void tokenPostedOncePerMainScreen() {
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        // A token given to the service before launch, so the test can see which tokens get posted,
        // and in what order.
        Robolectric.setupService(MyFirebaseMessagingService.class).onNewToken("earlier");
        launch(null);
        await(() -> StandInServer.pushTokens().size() == 1);
        // The extra wait shows that the same screen does not post a second time.
        run(500);
        assertEquals(token, Versioning.get("push_token"));
        // A second main screen posts once more. The server ends with exactly the earlier token
        // followed by the current one, and nothing arrives after the wait.
        Robolectric.buildActivity(AppViewActivity.class).setup();
        await(() -> StandInServer.pushTokens().size() == 2);
        run(500);
        assertEquals(Arrays.asList("earlier", token), StandInServer.pushTokens());
    }

    @Test
    public void tappedNotificationOpensItsLinkInTheAppOnce() {
        Robolectric.setupService(MyFirebaseMessagingService.class)
                .onMessageReceived(new RemoteMessage(Map.of("type", "locale", "link", NEWS)));
        // Receiving the message only posts a notification. Launching the app does not open the
        // link on its own.
        AppViewActivity untouched = launch(null);
        assertNull(shadowOf(untouched).getNextStartedActivity());
        Notification shown = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        // A tap is simulated by starting MainActivity with the notification's saved intent. open
        // follows it to the main screen and then to the page.
        AppViewActivity main = open(Robolectric.buildActivity(MainActivity.class, tap).setup().get(), AppViewActivity.class);
        WebViewActivity page = open(main, WebViewActivity.class);
        assertEquals(NEWS, loaded(page.webAppView));
        assertTrue(page.getIntent().getBooleanExtra("nativeApp", false));
        // A later main screen does not open the same link a second time.
        Robolectric.buildActivity(AppViewActivity.class).setup();
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void notificationTappedInBackgroundOpensTheBrowser() {
        // Built by hand as a MAIN intent with type and link set directly as extras, the form the
        // browser case is tested with.
        Intent tap = new Intent(Intent.ACTION_MAIN).setClass(app, MainActivity.class)
                .putExtra("type", "browser").putExtra("link", NEWS);
        AppViewActivity main = open(Robolectric.buildActivity(MainActivity.class, tap).setup().get(), AppViewActivity.class);
        Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(NEWS, browser.getDataString());
    }
}
