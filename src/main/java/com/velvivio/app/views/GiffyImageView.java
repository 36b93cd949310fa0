/*
 * Shows a still image, an animated GIF advanced frame by frame, or a Movie redrawn on every draw.
 * setGif decodes a stream into a decoder and starts a loop in which nextGifFrame shows one frame
 * and posts itself again after that frame's delay. Detaching from the window, or a new setGif
 * call, removes the pending posts. setMovie clears the bitmap, and onDraw then draws the movie at
 * the time elapsed since its first draw and asks for another draw. getIntrinsicWidth and
 * getIntrinsicHeight report the size of whichever source is present.
 */
package com.velvivio.app.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.velvivio.app.replacements.Crashlytics;
import com.velvivio.app.utils.GifDecoder;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An imageview that can take either a GIF or normal bitmaps.
 */
public class GiffyImageView extends ImageView {
    private GifDecoder decoder;
    private Handler handler;

    private Movie movie;
    private long movieStart;

    public GiffyImageView(Context context) {
        super(context);
    }

    public GiffyImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GiffyImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Prefers a drawable with a non-zero width, then the movie, then the decoder, and gives 0 when
     * none is set.
     */
    public int getIntrinsicWidth() {
        Drawable d = getDrawable();

        if(d != null && d.getIntrinsicWidth() != 0) {
            return d.getIntrinsicWidth();
        }

        if(movie != null) {
            return movie.width();
        }

        if(decoder != null) {
            return decoder.getWidth();
        }

        return 0;
    }

    /**
     * Checks the sources in the same order as getIntrinsicWidth.
     */
    public int getIntrinsicHeight() {
        Drawable d = getDrawable();

        if(d != null && d.getIntrinsicHeight() != 0) {
            return d.getIntrinsicHeight();
        }

        if(movie != null) {
            return movie.height();
        }

        if(decoder != null) {
            return decoder.getHeight();
        }

        return 0;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Ends the GIF frame loop by dropping its pending post; handler stays null until setGif
        // has run.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    public void setGif(FileInputStream fis) {
        if (handler != null) {
            // Stops the last GIF's frame loop, so only the new one advances.
            handler.removeCallbacksAndMessages(null);
        }
        decoder = new GifDecoder();
        decoder.read(fis, 0);

        // Later frames run on the main looper, so the view is updated on the UI thread even though
        // the first frame runs on the caller's thread.
        handler = new Handler(Looper.getMainLooper());
        nextGifFrame();
    }

    /**
     * Call only after setGif, since it uses decoder and handler without null checks.
     */
    public void nextGifFrame() {
        decoder.advance();
        setImageBitmap(decoder.getNextFrame());
        invalidate();

        // Each frame waits at least 100 ms: a frame delay of 20 gives 100, and a delay of 150
        // stays 150.
        final int delay = Math.max(100, decoder.getDelay(decoder.getCurrentFrameIndex()));
        handler.postDelayed(() -> nextGifFrame(), delay);
    }

    public void setMovie(String filename) {
        movie = Movie.decodeFile(filename);
        // Zero marks that timing begins at the next draw rather than now.
        movieStart = 0L;
        // Clears any bitmap so that super.onDraw paints nothing under the movie.
        setImageBitmap(null);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (movie != null) {
            drawMovie(canvas);
        }
    }

    private void drawMovie(Canvas canvas) {
        final long now = SystemClock.uptimeMillis();
        if (movieStart == 0L) {
            movieStart = now;
        }

        // Elapsed time is wrapped into the movie's length so it loops. Start 1000, now 3500 and
        // duration 1000 gives 500. A still movie, with duration 0, stays at 0.
        int relTime = (int) ((now - movieStart) % Math.max(1, movie.duration()));
        movie.setTime(relTime);

        movie.draw(canvas, 0, 0);
        // Asks for another draw, so the movie keeps animating for as long as it is set.
        invalidate();
    }

    /**
     * Copies chunks until read returns -1; an IOException is logged and the bytes read so far are
     * returned.
     */
    private static byte[] streamToBytes(InputStream is) {
        ByteArrayOutputStream os = new ByteArrayOutputStream(1024);
        byte[] buffer = new byte[1024];

        try {
            int len;
            while ((len = is.read(buffer)) >= 0) {
                os.write(buffer, 0, len);
            }
        } catch (IOException e) {
            Crashlytics.logException(e);
        }

        return os.toByteArray();
    }
}
