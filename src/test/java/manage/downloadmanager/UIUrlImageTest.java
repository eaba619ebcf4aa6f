package manage.downloadmanager;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.RelativeLayout;

import com.dravato.vnp2.AppTestCase;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

import manage.Utility;
import stubs.server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 25: an image from a URL with its spinner, borders, rounding, grayscale and press tint. */
public class UIUrlImageTest extends AppTestCase {

    @Test
    public void showsOnlyTheNewestImage() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Utility.mainActivity = activity;
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(app));
        String thumbs = StandInServer.start().baseUrl() + "editions/1/thumbs/";
        UIUrlImage view = new UIUrlImage(activity, thumbs + "1.png");
        List<String> finished = new ArrayList<>();
        view.delegate = finished::add;
        View spinner = view.getChildAt(1);
        assertEquals(View.VISIBLE, spinner.getVisibility());
        view.setImageUrl(thumbs + "2.png");
        activity.setContentView(view, new RelativeLayout.LayoutParams(100, 140));
        await(() -> !finished.isEmpty() && shown(view) != null);
        run(500);
        assertEquals(List.of(thumbs + "2.png"), finished);
        assertEquals(View.GONE, spinner.getVisibility());
        Bitmap loaded = shown(view);
        view.createRoundedImage(20);
        assertTrue(loaded != shown(view));
        assertEquals(140, shown(view).getHeight());
    }

    @Test
    public void cornersAskedBeforeTheDownloadAreRounded() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Utility.mainActivity = activity;
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(app));
        UIUrlImage view = new UIUrlImage(activity, StandInServer.start().baseUrl() + "editions/1/thumbs/1.png");
        view.createRoundedImage(20);
        await(() -> shown(view) != null);
        run(500);
        assertEquals(0, Color.alpha(shown(view).getPixel(0, 0)));
    }

    @Test
    public void bordersGrayscaleAndPressTint() {
        UIUrlImage view = new UIUrlImage(app, null, false);
        view.setBackgroundBorder(Color.WHITE, Color.RED, 3, 8);
        assertEquals(8f, ((GradientDrawable) view.getBackground()).getCornerRadius(), 0);
        assertEquals(3, shadowOf((GradientDrawable) view.getBackground()).getStrokeWidth());
        assertEquals(8f, ((GradientDrawable) view.image.getBackground()).getCornerRadius(), 0);
        assertEquals(3, ((RelativeLayout.LayoutParams) view.image.getLayoutParams()).bottomMargin);
        view.removeBackgroundBorder();
        assertEquals(0, ((RelativeLayout.LayoutParams) view.image.getLayoutParams()).leftMargin);
        assertNull(view.getBackground());
        view.setGrayScale();
        ColorMatrix shown = new ColorMatrix(), gray = new ColorMatrix();
        ((ColorMatrixColorFilter) view.image.getColorFilter()).getColorMatrix(shown);
        gray.setSaturation(0);
        assertEquals(gray, shown);
        view.setNormalScale();
        assertNull(view.image.getColorFilter());
        view.activePressImage();
        view.image.setPressed(true);
        assertTrue(view.image.getColorFilter() instanceof LightingColorFilter);
        view.image.setPressed(false);
        assertNull(view.image.getColorFilter());
    }

    private static Bitmap shown(UIUrlImage view) {
        return ((BitmapDrawable) view.image.getDrawable()).getBitmap();
    }
}
