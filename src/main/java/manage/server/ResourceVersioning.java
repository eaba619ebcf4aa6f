/*
 * Looks an image up by name in the shared Resources store and returns its pixels as a bitmap
 * rather than a drawable.
 */
package manage.server;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import manage.Resources;

/**
 * Images named by resource id, from the images that Resources saved.
 */
public class ResourceVersioning {

    /**
     * The image Resources saved under name, or null when there is none.
     */
    public static Bitmap imageforResource(String name) {
        Drawable image = Resources.shared.getImage(name);
        // A missing image and a drawable that is not a bitmap both give null.
        return image instanceof BitmapDrawable ? ((BitmapDrawable) image).getBitmap() : null;
    }
}
