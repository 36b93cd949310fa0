/*
 * Robolectric tests of the GIF image view, run with native graphics so that bitmaps hold real
 * pixels. One test plays a real two-frame file and steps through its frames by advancing the main
 * looper's clock. The other replaces Movie decoding with Mockito mocks to check where a movie is
 * drawn and from what time.
 */
package com.velvivio.app.views;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.MockedStatic;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Base64;

import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GiffyImageViewTest {

  /**
   * Gives the colour of the top-left pixel of the bitmap the view shows, with the alpha byte
   * masked off so it compares with plain RGB values; it casts the drawable to BitmapDrawable.
   */
  private static int shownColor(GiffyImageView view) {
    Bitmap frame = ((BitmapDrawable) view.getDrawable()).getBitmap();
    return frame.getPixel(0, 0) & 0xFFFFFF;
  }

  /** Job 15: a two-frame GIF file shows its frames in turn. */
  @Test public void playsTheFramesInTurn() throws Exception {
    // 4x4 pixels, a red frame then a green one, 100 ms each.
    File gif = File.createTempFile("two-frames", ".gif");
    Files.write(gif.toPath(), Base64.getDecoder().decode(
        "R0lGODlhBAAEAPEAAP8AAAD/AAAA/////yH5BAAKAAAALAAAAAAEAAQAAQgJAAEIHEiwIICAACH5BAAKAAAALAAAAAAEAAQAAQgJAAMIHEiwYICAADs="));

    GiffyImageView view = new GiffyImageView(RuntimeEnvironment.getApplication());
    view.setGif(new FileInputStream(gif));
    // A second GIF on the same view plays alone, one frame at a time.
    view.setGif(new FileInputStream(gif));
    // The GIF's own width is reported before any frame time has passed.
    assertEquals(4, view.getIntrinsicWidth());
    assertEquals(0xFF0000, shownColor(view));
    // Idling the paused main looper for one frame's delay runs the view's scheduled frame change.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    // If the first GIF's animation still ran beside the second, each 100 ms would advance two
    // frames and land back on red, so this check also fails on a leftover animation.
    assertEquals(0x00FF00, shownColor(view));
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    // After the last of the two frames, playback wraps around to the first.
    assertEquals(0xFF0000, shownColor(view));
  }

  /** Job 15: a movie is drawn at the view's top left from its first frame, a still one too. */
  @Test public void drawsAMovieFromItsStart() {
    // A Mockito mock's duration() returns 0, so this movie counts as still, while the other
    // reports one second.
    Movie still = mock(Movie.class);
    Movie moving = mock(Movie.class);
    when(moving.duration()).thenReturn(1000);
    // The static mock lasts only inside this block, so Movie.decodeFile behaves normally again
    // after it.
    try (MockedStatic<Movie> movies = mockStatic(Movie.class)) {
      movies.when(() -> Movie.decodeFile("still.gif")).thenReturn(still);
      movies.when(() -> Movie.decodeFile("moving.gif")).thenReturn(moving);
      GiffyImageView view = new GiffyImageView(RuntimeEnvironment.getApplication());
      view.layout(0, 0, 40, 20);
      Canvas canvas = new Canvas(Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888));

      view.setMovie("still.gif");
      view.draw(canvas);
      verify(still).draw(canvas, 0, 0);
      // Three hundred ms pass before the second movie is set, so setTime(0) below shows that its
      // playback clock starts at setMovie, not at the view's creation or the earlier movie.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
      view.setMovie("moving.gif");
      view.draw(canvas);
      verify(moving).setTime(0);
    }
  }
}
