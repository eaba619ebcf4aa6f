/*
 * A RelativeLayout that shows a remote image: start builds a center-cropped ImageView plus an
 * optional spinner, setImageUrl registers this view with the DownloadManager singleton under an id
 * made of a per-view random number and a request counter, and downloadManagerCompleted accepts
 * only the id of the latest request before it shows the file on the UI thread. A radius stored by
 * createRoundedImage before the file exists makes completion draw the file with rounded corners
 * instead of passing it to ImageLoader. Most other methods restyle the ImageView with filters,
 * borders or clipped bitmaps, so they need image, which start creates.
 */
package manage.downloadmanager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Handler;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashMap;

import manage.Utility;

public class UIUrlImage extends RelativeLayout implements DownloadResponseManager {
    public interface UIUrlImageDelegate {
        public void imageFinishDownloaded(String url);
    }

	/**
	 * Called with the field Url, not the callback's url argument, after each accepted download has
	 * been displayed.
	 */
	public UIUrlImageDelegate delegate;
    public String Url;
    public ImageView image;
    private ProgressBar pbar;
    /**
     * When above zero at completion, the file is shown through createRoundedImage with this corner
     * radius instead of ImageLoader.
     */
    public int radius;
	private boolean rounded_image_enabled;
    private String currentPath;
    private int h,  w;
	private WeakReference<Bitmap> temp_bitmap;
    
    private Handler handler;

	/**
	 * Incremented for each new URL request and appended to the download id, so a completion for an
	 * older request (a lower count) fails the id check and is dropped.
	 */
	int pending = 0;
	public int sizeScaled = 0;
	/**
	 * When true and the static StoreData map already holds a bitmap for the URL, no download is
	 * queued.
	 */
	private boolean useStoreData;

    public UIUrlImage(Context context) {
        super(context);
        this.setGravity(CENTER_VERTICAL);
    }

    /**
     * Fixes the view to w by h pixels, centered vertically in a RelativeLayout parent, before
     * start builds the children and loads the URL.
     */
    public UIUrlImage(Context context, String url, int _w, int _h, boolean _useStore, boolean showProgress) {
        super(context);
		w = _w;
		h = _h;
        RelativeLayout.LayoutParams p_image = new RelativeLayout.LayoutParams(w, h);
        p_image.addRule(CENTER_VERTICAL);
        this.setLayoutParams(p_image);
        this.setGravity(CENTER_VERTICAL);
        this.start(url, showProgress, _useStore);
    }

    /**
     * Sets no layout params, so the parent decides the size.
     */
    public UIUrlImage(Context context, String url, boolean showProgress) {
        super(context);
        this.start(url, showProgress, false);
    }

	/**
	 * Only stores the values; the layout params set by the sizing constructor are not changed.
	 */
	public void setSize(int width, int height) {
		w = width;
		h = height;
	}

    /**
     * Replaces any background drawable that setBackgroundBorder or activePressImage put on the
     * ImageView.
     */
    public void removeRounded() {
        image.setBackgroundColor(Color.TRANSPARENT);
    }
    /**
     * Saturation 0 turns every pixel to its gray level; setNormalScale removes the filter again.
     */
    public void setGrayScale() {
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0);

        ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
        image.setColorFilter(filter);
    }

    /**
     * Returns a same-size ARGB copy whose corners outside a rounded rectangle of radius pixels are
     * transparent, e.g. a 100x100 bitmap with pixels 10 loses a 10-pixel arc at each corner. The
     * input bitmap must not be null, as its size is read first.
     */
    public Bitmap getRoundedCornerBitmap(Bitmap bitmap, int pixels) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap
                .getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        final RectF rectF = new RectF(rect);
        final float roundPx = pixels;

        paint.setAntiAlias(true);
        // Starts from a fully transparent canvas so the masked-out corners stay clear.
        canvas.drawARGB(0, 0, 0, 0);
        // Only the opaque alpha of this color matters; it marks the area that SRC_IN keeps.
        paint.setColor(0xFF424242);
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

        // SRC_IN keeps source pixels only where the rounded rectangle already has alpha, which
        // cuts the corners off the bitmap.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        return output;
    }

    public void setBackgroundBorder(int bg, int border, int stroke) {
        setBackgroundBorder(bg, border, stroke, 0);
    }

    /**
     * The outer drawable becomes this view's background with fill bg and a stroke-wide border, and
     * the ImageView gets margins equal to stroke so it sits inside the border; e.g. stroke 4
     * insets the image 4 pixels per side. The radius parameter shadows the field, so it does not
     * affect rounding at download completion.
     */
    public void setBackgroundBorder(int bg, int border, int stroke, int radius) {
        GradientDrawable gd = new GradientDrawable();
        gd.setColor(bg);
        gd.setCornerRadius(radius);
        gd.setStroke(stroke, border);
        this.setBackgroundDrawable(gd);
        RelativeLayout.LayoutParams t_a  = (RelativeLayout.LayoutParams)image.getLayoutParams();
        t_a.setMargins(stroke, stroke, stroke, stroke);

        // A second drawable with only the corner radius becomes the ImageView's own background.
        GradientDrawable gd2 = new GradientDrawable();
        gd2.setCornerRadius(radius);
        image.setBackgroundDrawable(gd2);
    }

	public void clear(){
		image.setImageBitmap(null);
	}

    @Override
    protected void finalize() throws Throwable
    {
        super.finalize();
    }

    /**
     * The fill is transparent, so only the stroke shows around the image, which is inset by stroke
     * on each side as in setBackgroundBorder.
     */
    public void setBorder(int color, float radius, int stroke) {
        GradientDrawable gd = new GradientDrawable();
        gd.setStroke(stroke, color);
        gd.setCornerRadius(radius);
        gd.setColor(Color.TRANSPARENT);

        RelativeLayout.LayoutParams t  = (RelativeLayout.LayoutParams)image.getLayoutParams();
        t.setMargins(stroke, stroke, stroke, stroke);

        setBackgroundDrawable(gd);
    }

    /**
     * Crops the shown bitmap to a circle: a circle at ((w-1)/2, (h-1)/2) with radius min(w, h)/2
     * clips the canvas, e.g. 200x100 gives center (99.5, 49.5) and radius 50, leaving the left and
     * right ends transparent. The drawable must be a BitmapDrawable or the cast throws; with no
     * drawable yet only the flag is set.
     */
    public void roundedImage() {
        BitmapDrawable bmpi = (BitmapDrawable)image.getDrawable();

        if (bmpi != null) {
            Bitmap b = bmpi.getBitmap();

            if (b != null) {
                int targetWidth = b.getWidth();
                int targetHeight = b.getHeight();

                Bitmap targetBitmap = Bitmap.createBitmap(
                        targetWidth,
                        targetHeight,
                        Bitmap.Config.ARGB_8888);

                Canvas canvas = new Canvas(targetBitmap);

                Path path = new Path();
                path.addCircle(((float) targetWidth - 1) / 2,
                        ((float) targetHeight - 1) / 2,
                        ((Math.min(((float) targetWidth),
                                ((float) targetHeight)) / 2)),
                        Path.Direction.CCW);
                canvas.clipPath(path);

                Bitmap sourceBitmap = b;
                // Source and target rectangles are the same size, so the bitmap is copied 1:1
                // through the circular clip.
                canvas.drawBitmap(sourceBitmap,
                        new Rect(0, 0, sourceBitmap.getWidth(),
                                sourceBitmap.getHeight()),
                        new Rect(0, 0, targetWidth,
                                targetHeight), null);
                image.setImageBitmap(targetBitmap);
            }
        } else {
            rounded_image_enabled = true;
        }
    }

    /**
     * Undoes setBorder and setBackgroundBorder by zeroing the image margins and clearing both
     * backgrounds.
     */
    public void removeBackgroundBorder() {

        RelativeLayout.LayoutParams t_a  = (RelativeLayout.LayoutParams)image.getLayoutParams();
        t_a.setMargins(0, 0, 0, 0);
        image.setLayoutParams(t_a);
        setBackgroundDrawable(null);
        image.setBackgroundDrawable(null);
    }
    
    /**
     * Clears whatever filter setGrayScale, setImageFilter or a press left on the ImageView.
     */
    public void setNormalScale() {
        image.setColorFilter(null);
    }

    // Darkens the image while it is pressed
    protected class imagePress extends LayerDrawable {

        /**
         * Color.GRAY multiplies each channel by 0x88/255 (about 0.53) and adds 1, which darkens
         * the image.
         */
        protected ColorFilter _pressedFilter = new LightingColorFilter(Color.GRAY, 1);
        protected int _disabledAlpha = 100;     // 0..255
        protected int _fullAlpha = 255;

        /**
         * Wraps one drawable as the only layer; activePressImage uses it as the ImageView
         * background, and the filter is applied to the ImageView rather than to this layer.
         */
        public imagePress(Drawable d) {
            super(new Drawable[] { d });
        }

        /**
         * Returning true makes the framework deliver state changes to onStateChange.
         */
        @Override
        public boolean isStateful() {
            return true;
        }

        /**
         * Scans the state ids: enabled and pressed sets the darkening filter on the outer
         * ImageView; any other combination clears the filter, which also removes one set by
         * setGrayScale, and enabled but not pressed also resets alpha to full.
         */
        @Override
        protected boolean onStateChange(int[] states) {
            boolean enabled = false;
            boolean pressed = false;
            for (int state : states) {
                if (state == android.R.attr.state_enabled)
                    enabled = true;
                else if (state == android.R.attr.state_pressed)
                    pressed = true;
            }
            // Mutating first keeps the state change from affecting other drawables that share this
            // drawable's constant state.
            mutate();
            if (enabled && pressed) {
                image.setColorFilter(_pressedFilter);
            } else if (!enabled) {
                image.setColorFilter(null);
            } else {
                image.setColorFilter(null);
                image.setAlpha(_fullAlpha);
            }

            // Requests a redraw so the new filter shows immediately.
            invalidateSelf();
            return super.onStateChange(states);
        }
    }

    public UIUrlImage(Context context, String url) {
        this(context, url, true);
    }
    
    /**
     * Lazily creates the static map and returns null when key has no bitmap.
     */
    private Bitmap getStoreData(String key) {
        if (StoreData == null) {
            StoreData = new HashMap();
        }

        return (Bitmap)StoreData.get(key);
    }

    /**
     * Stores the bitmap under key, replacing any earlier one.
     */
    private void saveStoreData(String key, Bitmap bmp) {
        if (StoreData == null) {
            StoreData = new HashMap();
        }

        StoreData.put(key, bmp);
    }

    /**
     * The map is static, so this empties it for every UIUrlImage.
     */
    public static void cleanStoreData() {
        if (StoreData != null) {
            StoreData.clear();
        }
    }

    public static void removeStoreData(String key) {
        if (StoreData != null) {
            StoreData.remove(key);
        }
    }

    /**
     * Raw map from URL key to Bitmap, shared by all instances and created on first access.
     */
    private static HashMap StoreData;

    /**
     * Each channel c becomes about c*m/255 + a, clamped to 255, with m and a taken from the same
     * color; e.g. color 0xFF808080 turns a channel of 100 into about 178.
     */
    public void setImageFilter(int color) {
        LightingColorFilter filter = new LightingColorFilter(color, color);
        image.setColorFilter(filter);
    }

    /**
     * -1 means not yet assigned; setImageUrl sets it once, so every download id from this view
     * shares the same prefix.
     */
    private int uniqueUdid = -1;

    /**
     * If DownloadManager already has a non-empty file path for Url, the rounded bitmap is applied
     * now. Otherwise radius is stored and applied when the download completes.
     */
    public void createRoundedImage(int _radius) {
        if (DownloadManager.getInstance().getFilePath(Url).length() > 0) {
            // The file is decoded again on each call and the rounded copy replaces the current
            // bitmap.
            Bitmap roundedImageBitmap = getRoundedCornerBitmap(Utility.getBitmap(new File(DownloadManager.getInstance().getFilePath(Url))), _radius);
            image.setImageBitmap(roundedImageBitmap);
        } else {
            // Kept for downloadManagerCompleted, which calls back here once the file exists.
            radius = _radius;
        }
    }

    /**
     * Redisplays the downloaded file as decoded, replacing a rounded or circular bitmap set
     * earlier; with no file path nothing changes.
     */
    public void restoreImage() {
        if (DownloadManager.getInstance().getFilePath(Url).length() > 0) {
            image.setImageBitmap(Utility.getBitmap(new File(DownloadManager.getInstance().getFilePath(Url))));
        }
    }

    private void selection(boolean selected)
    {
    }

    private void start(String url, boolean showProgress, boolean _useStore) {
        useStoreData = _useStore;

        // The ImageView fills this layout and is added before the spinner, so the spinner draws on
        // top of it.
        image = new ImageView(getContext());
        RelativeLayout.LayoutParams p_image = new RelativeLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        image.setBackgroundColor(Color.TRANSPARENT);
        image.setLayoutParams(p_image);
        addView(image);
        this.setClipToPadding(true);
        this.setClipChildren(true);

        // The spinner spans the full width and is centered vertically.
        if (showProgress) {
            pbar = new ProgressBar(
                    getContext(), null,
                    android.R.attr.progressBarStyleSmallInverse);

            RelativeLayout.LayoutParams p_bar = new RelativeLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            p_bar.addRule(CENTER_VERTICAL);

            pbar.setLayoutParams(p_bar);
            addView(pbar);
        }

        if (url != null && url.length() > 0) {
            setImageUrl(url);
        }
    }

    public void setImageScale(ImageView.ScaleType scaleType) {
        this.image.setScaleType(scaleType);
    }

    /**
     * Clearing Url lets a later setImageUrl with the same URL pass its duplicate check, and
     * removing the delegate stops callbacks for the old request; pending keeps its value.
     */
    public void cleanImage() {


		Url = null;
		image.setImageDrawable(null);
		delegate = null;
        DownloadManager.getInstance().removeDelegate(this);
        Utility.Log("Clean Image");

    }

    /**
     * Ignores null or empty URLs and a repeat of the current one. Otherwise it unregisters any
     * earlier request, clears the image, shows the spinner and queues a download with id
     * "image-<uniqueUdid>-<pending>"; e.g. with uniqueUdid 42 the second URL uses "image-42-2", so
     * a late "image-42-1" completion is ignored.
     */
    public void setImageUrl(String url) {

        if (handler == null) {
            handler = new Handler();
        }

        if (uniqueUdid == -1) {
            uniqueUdid = Utility.getRandomNumber();
        }

        if (url != null && !url.equals("")) {
            if (Url != null && Url.equals(url)) {
                return;
            }

            // Unregistering before queueing stops the previous request from calling back into this
            // view.
            DownloadManager.getInstance().removeDelegate(this);

            Url = url;
            image.setImageBitmap(null);

            if (pbar != null) {
                pbar.setVisibility(VISIBLE);
            }

            pending++;
            if (useStoreData && getStoreData(url) != null) {
                image.setImageBitmap(null);
            } else DownloadManager.getInstance().pushDownload("image-" + uniqueUdid + "-" + pending, Url, this);
        }
    }

    /**
     * Puts a transparent imagePress behind the image so pressing the ImageView darkens it.
     */
    public void activePressImage() {
        GradientDrawable gd = new GradientDrawable();
        gd.setColor(Color.TRANSPARENT);

       image.setBackgroundDrawable(new imagePress(gd));
    }

    /**
     * Errors are ignored, so the spinner stays visible.
     */
    @Override
    public void downloadManagerError(String id, String url, String error) {

    }

    @Override
    public void downloadManagerCompleted(String id, String url, String path) {

        // Only the id of the newest request is accepted; ids from superseded requests return here.
        if (!id.equals("image-" + uniqueUdid + "-" + pending)) {
            return;
        }

        currentPath = "file://" + path;

        // The view changes must run on the UI thread, while this callback may arrive on another
        // one.
        Utility.mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The rounding path reads the file path for Url from DownloadManager rather than
                // the path argument.
                if (radius > 0) {
                    createRoundedImage(radius);
                } else {
                    ImageLoader.getInstance().displayImage(currentPath, image);
                }
                if (delegate != null) {
                    delegate.imageFinishDownloaded(Url);
                }

                if (pbar != null) {
                    pbar.setVisibility(GONE);
                }
            }
        });

    }

    /**
     * Progress is ignored; the spinner only shows or hides.
     */
    @Override
    public void downloadManagerProgress(String id, String url, int progress) {

    }
}
