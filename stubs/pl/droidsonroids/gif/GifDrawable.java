// Stand-in for android-gif-drawable's GifDrawable: the library is served, but its native decoder
// is built for Android alone and cannot load here. Decodes the GIF with android.graphics.Movie,
// or, when Movie cannot (Robolectric's graphics have no Movie), shows its first frame through
// BitmapFactory.
package pl.droidsonroids.gif;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Movie;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Plays the GIF by time: the play time elapsed since start picks the Movie frame that draw shows,
 * and each draw schedules the next redraw while playing. The loop count stored in the GIF file is
 * never read, so an unset count loops for ever, unlike the library, which takes its default count
 * from the file.
 */
public class GifDrawable extends Drawable implements Animatable {

    // Redraw step while playing, about 25 frames a second
    private static final long FRAME_MS = 40;

    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final int width;
    private final int height;
    private Movie movie;
    private Bitmap still;
    private int loopCount; // 0 plays for ever
    private boolean playing;
    private long startTime; // uptime at which the current play began
    private long elapsed; // play time kept while stopped

    private final Runnable nextFrame = new Runnable() {
        @Override
        public void run() {
            invalidateSelf();
        }
    };

    public GifDrawable(Resources res, int id) throws IOException {
        byte[] data = readAll(res.openRawResource(id));
        if (data.length < 6 || data[0] != 'G' || data[1] != 'I' || data[2] != 'F') {
            throw new IOException("Resource " + id + " is not a GIF");
        }
        Movie m = Movie.decodeByteArray(data, 0, data.length);
        if (m != null && m.width() > 0 && m.height() > 0) {
            movie = m;
            width = m.width();
            height = m.height();
        } else {
            still = BitmapFactory.decodeByteArray(data, 0, data.length);
            if (still == null) {
                throw new IOException("Cannot decode GIF resource " + id);
            }
            width = still.getWidth();
            height = still.getHeight();
        }
        // Like the library, the animation runs from the start
        start();
    }

    /**
     * No range check is made here, whereas the library rejects a count outside 0 to 65535 with
     * IllegalArgumentException.
     */
    public void setLoopCount(int loopCount) {
        this.loopCount = loopCount;
    }

    @Override
    public void start() {
        if (playing || isRecycled()) {
            return;
        }
        if (isFinished(elapsed)) {
            elapsed = 0;
        }
        startTime = SystemClock.uptimeMillis() - elapsed;
        playing = true;
        invalidateSelf();
    }

    @Override
    public void stop() {
        if (playing) {
            elapsed = SystemClock.uptimeMillis() - startTime;
            playing = false;
        }
        unscheduleSelf(nextFrame);
    }

    @Override
    public boolean isRunning() {
        return isPlaying();
    }

    public boolean isPlaying() {
        updatePlayState();
        return playing;
    }

    /** Frees the frames; the drawable draws nothing afterwards. */
    public void recycle() {
        stop();
        movie = null;
        if (still != null) {
            still.recycle();
            still = null;
        }
    }

    @Override
    public void draw(Canvas canvas) {
        updatePlayState();
        Rect bounds = getBounds();
        if (bounds.isEmpty() || isRecycled()) {
            return;
        }
        if (still != null) {
            canvas.drawBitmap(still, null, bounds, paint);
            return;
        }
        int duration = movie.duration();
        int time = 0;
        if (duration > 0) {
            // After the last loop the last frame stays
            time = isFinished(elapsed) ? duration - 1 : (int) (elapsed % duration);
        }
        movie.setTime(time);
        int save = canvas.save();
        canvas.translate(bounds.left, bounds.top);
        canvas.scale(bounds.width() / (float) width, bounds.height() / (float) height);
        movie.draw(canvas, 0, 0, paint);
        canvas.restoreToCount(save);
        if (playing && duration > 0) {
            scheduleSelf(nextFrame, SystemClock.uptimeMillis() + FRAME_MS);
        }
    }

    @Override
    public int getIntrinsicWidth() {
        return width;
    }

    @Override
    public int getIntrinsicHeight() {
        return height;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    // Brings elapsed up to date and stops once the loop count has been played
    private void updatePlayState() {
        if (!playing) {
            return;
        }
        elapsed = SystemClock.uptimeMillis() - startTime;
        if (isFinished(elapsed)) {
            playing = false;
        }
    }

    private boolean isFinished(long time) {
        if (movie == null) {
            return false;
        }
        int duration = movie.duration();
        return loopCount > 0 && duration > 0 && time >= (long) loopCount * duration;
    }

    private boolean isRecycled() {
        return movie == null && still == null;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
