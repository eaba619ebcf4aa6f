/*
 * Checks orientation handling in a phone configuration and a tablet configuration. On the phone
 * the main screen asks for portrait and broadcasts nothing. On the tablet both activities ask for
 * no fixed orientation, and each broadcasts orientationChange only when the orientation differs
 * from the last one it saw.
 */
package com.dravato.vnp2;

import android.app.Activity;
import android.content.pm.ActivityInfo;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;

import manage.Utility;

import static android.content.res.Configuration.ORIENTATION_LANDSCAPE;
import static android.content.res.Configuration.ORIENTATION_PORTRAIT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 6: phones stay portrait, tablets broadcast each orientation change once. */
public class OrientationTest extends ScreenTestCase {

    /**
     * Calls onConfigurationChanged once for each given orientation, using a copy of the current
     * configuration with only the orientation changed.
     */
    private static void turn(Activity a, int... orientations) {
        for (int o : orientations) {
            android.content.res.Configuration c = new android.content.res.Configuration(a.getResources().getConfiguration());
            c.orientation = o;
            a.onConfigurationChanged(c);
        }
    }

    @Test
    public void phoneStaysPortrait() {
        AppViewActivity main = launch(null);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, Utility.mainActivity.getRequestedOrientation());
        List<String> heard = listen("orientationChange");
        turn(main, ORIENTATION_LANDSCAPE);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, main.getRequestedOrientation());
        assertTrue(heard.isEmpty());
    }

    @Test
    @Config(qualifiers = "sw800dp-w800dp-h1280dp-port-mdpi")
    public void tabletBroadcastsEachChangeOnce() {
        // These static fields survive between tests and AppTestCase does not reset them. Zeroing
        // them makes the first landscape count as a change.
        MainActivity.orientation = 0;
        AppViewActivity.orientation = 0;
        AppViewActivity main = launch(null);
        Activity launcher = Utility.mainActivity;
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, launcher.getRequestedOrientation());
        List<String> heard = listen("orientationChange");
        turn(main, ORIENTATION_LANDSCAPE, ORIENTATION_LANDSCAPE, ORIENTATION_PORTRAIT, ORIENTATION_PORTRAIT);
        // Four turns give two messages because repeats are dropped. The number is the orientation
        // constant: 2 for landscape and 1 for portrait.
        assertEquals(Arrays.asList("orientationChange 2", "orientationChange 1"), heard);
        heard.clear();
        // The launcher keeps its own last orientation, so its first landscape is announced even
        // though the main screen last saw portrait.
        turn(launcher, ORIENTATION_LANDSCAPE, ORIENTATION_LANDSCAPE, ORIENTATION_PORTRAIT);
        assertEquals(Arrays.asList("orientationChange 2", "orientationChange 1"), heard);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, main.getRequestedOrientation());
    }
}
