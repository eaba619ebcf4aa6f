/*
 * Gathers static helpers used across the code: logging under one tag, dp and sp conversion through
 * TypedValue, screen sizes, view ids, colour parsing and commons-io file access. The static
 * context, set by the launcher activity, feeds getDisplayMetrics and the percentage sizes;
 * getDisplayMetrics falls back to system metrics until it is set, but the percentage sizes need
 * it. File helpers log failures and return an empty array or false instead of throwing.
 */
package manage;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.Random;

/**
 * Static helpers shared by the library and the app: logging, unit conversion, screen size, files
 * and colours. mainActivity and context are set by the launcher activity at start.
 */
public class Utility {

    private static final String TAG = "manage";
    private static final Random random = new Random();

    public static Activity mainActivity;
    public static Context context;

    public static void Log(String message) {
        // String.valueOf turns a null message into the text "null" instead of failing.
        android.util.Log.d(TAG, String.valueOf(message));
    }

    /**
     * Metrics of the application context once it is set, otherwise those of the system.
     */
    private static DisplayMetrics getDisplayMetrics() {
        if (context != null) {
            return context.getResources().getDisplayMetrics();
        }
        return android.content.res.Resources.getSystem().getDisplayMetrics();
    }

    /**
     * Converts a size in dp to pixels.
     */
    public static float convertPxToDpi(float dp) {
        // At density 2.0, 24dp gives 48.0 pixels; at 1.5, 10dp gives 15.0.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getDisplayMetrics());
    }

    /**
     * Converts a size in dp to whole pixels.
     */
    public static int convertPxToDpiInt(float dp) {
        // The cast truncates: 7dp at density 1.5 is 10.5, giving 10.
        return (int) convertPxToDpi(dp);
    }

    /**
     * Converts a size in sp (scaled by the user's font size) to whole pixels.
     */
    public static int convertSpToPx(float sp) {
        // Font scale applies on top of density: 16sp at density 2.0 with font scale 1.3 gives
        // 41.6, truncated to 41.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, getDisplayMetrics());
    }

    /**
     * A device whose smallest width is at least 600dp counts as a tablet.
     */
    public static boolean isTablet(Context ctx) {
        // The smallest width ignores orientation, so a 411dp-wide phone stays a phone when turned
        // and an 800dp device is a tablet either way.
        return ctx.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    public static int getScreenWidth(Context ctx) {
        return ctx.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context ctx) {
        return ctx.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * The given fraction (0.8 for 80%) of the screen width, in pixels.
     */
    public static int getScreenPercentWidth(float percent) {
        // Reads the static context, which must be set: 1080 pixels wide at 0.8 gives 864.
        return (int) (getScreenWidth(context) * percent);
    }

    /**
     * The given fraction (0.3 for 30%) of the screen height, in pixels.
     */
    public static int getScreenPercentHeight(float percent) {
        return (int) (getScreenHeight(context) * percent);
    }

    public static int getNextViewId() {
        return View.generateViewId();
    }

    /**
     * The app's private files folder, ending with a separator so a name can be appended.
     */
    public static String getFilePath(Context ctx) {
        return ctx.getFilesDir().getAbsolutePath() + File.separator;
    }

    /**
     * Parses a hex colour without '#': six digits (RRGGBB) or eight (AARRGGBB).
     */
    public static int convertHexToColor(String hex) {
        // Surrounding spaces are trimmed; text that already starts with '#' or has another length
        // makes parseColor throw IllegalArgumentException.
        return Color.parseColor("#" + hex.trim());
    }

    /**
     * The whole file; an empty array when it cannot be read.
     */
    public static byte[] readContentFile(String path) {
        try {
            return FileUtils.readFileToByteArray(new File(path));
        } catch (IOException e) {
            Log("CAN'T READ FILE " + path + " " + e);
            // An unreadable file and an empty one both give a zero-length array.
            return new byte[0];
        }
    }

    /**
     * Decodes an image file; null when it cannot be decoded.
     */
    public static Bitmap getBitmap(File file) {
        return BitmapFactory.decodeFile(file.getAbsolutePath());
    }

    /**
     * A random non-negative number.
     */
    public static int getRandomNumber() {
        // The bound is exclusive, so results run from 0 to Integer.MAX_VALUE - 1.
        return random.nextInt(Integer.MAX_VALUE);
    }

    /**
     * Deletes a folder with everything inside it. Returns false when something was left.
     */
    public static boolean deleteDirectory(File dir) {
        // deleteQuietly also deletes a plain file, returns false for null, and never throws.
        return FileUtils.deleteQuietly(dir);
    }
}
