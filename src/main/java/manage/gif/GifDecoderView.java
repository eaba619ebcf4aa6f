/*
 * Decodes a GIF once, at construction, and replays it on every draw. onDraw picks the frame from
 * the time elapsed since startAnimation and scales it to fit the view without changing its aspect
 * ratio. While playing is set, each draw requests the next animation frame, so drawing loops until
 * stopAnimation clears the flag.
 */
package manage.gif;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.view.View;

import java.io.InputStream;

/**
 * View that plays an animated GIF, scaled to fit and centred, in a loop between startAnimation
 * and stopAnimation. Without a GIF it draws nothing.
 */
public class GifDecoderView extends View {
    private Movie movie;
    private long startTime;
    private boolean playing;

    public GifDecoderView(Context context) {
        this(context, null);
    }

    /**
     * The GIF is decoded from the stream, which may be null.
     */
    public GifDecoderView(Context context, InputStream stream) {
        super(context);
        // Movie can only draw on a software canvas.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        if (stream != null) {
            movie = Movie.decodeStream(stream);
        }
    }

    public void startAnimation() {
        playing = true;
        // Frame time is measured from here, so every start restarts the GIF at its first frame.
        startTime = SystemClock.uptimeMillis();
        invalidate();
    }

    public void stopAnimation() {
        playing = false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (movie == null || movie.width() <= 0 || movie.height() <= 0) {
            return;
        }

        // A GIF without a duration still shows its first frame.
        int duration = movie.duration();
        int time = 0;
        if (duration > 0) {
            // Elapsed time wraps with modulo, so in a 1000 ms GIF, 2350 ms after the start shows
            // the frame at 350 ms.
            time = (int) ((SystemClock.uptimeMillis() - startTime) % duration);
        }
        movie.setTime(time);

        // The smaller ratio wins so the whole frame fits: a 100x50 GIF in a 300x300 view scales by
        // 3 to 300x150 and is shifted 75 down.
        float scale = Math.min((float) getWidth() / movie.width(), (float) getHeight() / movie.height());
        canvas.save();
        canvas.translate((getWidth() - movie.width() * scale) / 2f, (getHeight() - movie.height() * scale) / 2f);
        canvas.scale(scale, scale);
        movie.draw(canvas, 0, 0);
        canvas.restore();

        if (playing) {
            postInvalidateOnAnimation();
        }
    }
}
