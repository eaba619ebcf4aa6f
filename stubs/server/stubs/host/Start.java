/*
 * The host's part of a start: Robolectric stands in for the device and its launcher. Starts the
 * stand-in server, launches MainActivity as the launcher would (with the deep link of the system
 * property "link", if any), opens each activity the app starts and writes a PNG of each screen it
 * reaches into target/screens. Run it with the README's start command.
 */
package stubs.host;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.dravato.vnp2.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import stubs.server.StandInServer;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-mdpi")
public class Start {

    private final File screens = new File("target/screens");

    @Test
    public void start() throws Exception {
        StandInServer.start();
        screens.mkdirs();
        String link = System.getProperty("link", "");
        // A device launcher sends ACTION_MAIN with CATEGORY_LAUNCHER and a new-task flag, and
        // resolves a link through intent filters; here neither is added, and setClass sends either
        // intent straight to MainActivity.
        Intent launch = link.isEmpty() ? new Intent(Intent.ACTION_MAIN) : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        launch.setClass(RuntimeEnvironment.getApplication(), MainActivity.class);

        Activity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        shoot(activity, "splash");
        for (int screen = 0; screen < 3; screen++) {
            Intent next = waitForNextActivity(activity, 30000);
            if (next == null) {
                break;
            }
            // Robolectric only records startActivity, so each started activity is built here,
            // where a device would start it itself; at most three follow the first.
            activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                    .setup().get();
            run(3000);
            shoot(activity, activity.getClass().getSimpleName());
        }
    }

    /** Runs the main looper while the app's network threads work, until the activity starts another one. */
    private Intent waitForNextActivity(Activity activity, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next == null) {
                next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            }
            if (next != null && next.getComponent() != null) {
                return next;
            }
            run(100);
        }
        return null;
    }

    /** Lets time pass on the main looper as on a device, with the app's threads running beside it. */
    private void run(long ms) throws InterruptedException {
        for (long waited = 0; waited < ms; waited += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    private void shoot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File(screens, name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + file.getAbsolutePath());
    }
}
