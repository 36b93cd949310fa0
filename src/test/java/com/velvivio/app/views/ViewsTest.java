/*
 * Robolectric tests of three custom views. A ProportionalImageView computes one side from the
 * other through a fraction attribute; a Switch colours its chosen option; a ZoomingImageView is
 * driven by synthetic two-finger pinches, and the scale of its image matrix is measured
 * afterwards. The helpers build one-attribute attribute sets, lay a view out at a fixed size and
 * compose the pinch event sequence.
 */
package com.velvivio.app.views;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.velvivio.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
  /**
   * Measures with both sides EXACTLY, then lays out from the origin, so the view ends up exactly
   * width by height and its layout pass has run.
   */
  private static View laidOut(View view, int width, int height) {
    view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
    view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
    return view;
  }

  /**
   * Passes a single attribute the way inflating XML would, so the constructor itself parses the
   * value.
   */
  private static ProportionalImageView proportional(int attr, String value) {
    AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(attr, value).build();
    return new ProportionalImageView(RuntimeEnvironment.getApplication(), attrs);
  }

  @Test public void proportionParsing() {
    // The height is the width times 1/4, so 400 wide gives 100 high; the height spec is
    // UNSPECIFIED, so only the fraction decides it.
    ProportionalImageView banner = proportional(R.attr.proportionalHeight, "1/4");
    banner.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
    assertEquals(100, banner.getMeasuredHeight());

    // The width is the height times 2/1, so 50 high gives 100 wide.
    ProportionalImageView wide = proportional(R.attr.proportionalWidth, "2/1");
    wide.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
        View.MeasureSpec.makeMeasureSpec(50, View.MeasureSpec.EXACTLY));
    assertEquals(100, wide.getMeasuredWidth());

    try {
      // A value with two slashes makes the constructor throw IllegalArgumentException.
      proportional(R.attr.proportionalHeight, "1/2/3");
      fail("Three parts were accepted");
    } catch (IllegalArgumentException expected) {
    }
  }

  @Test public void switchColoursTheSelectedOption() {
    // Inflated with no parent, so it is measured and laid out by hand below.
    View header = LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(R.layout.comic_list_header, null);
    Switch selector = (Switch) header.findViewById(R.id.selector);
    // Chosen before layout, applied once laid out.
    selector.setSelected(R.id.show_favorites);
    laidOut(header, 320, 48);
    int selected = header.getResources().getColor(R.color.switch_foreground_selected);
    int other = header.getResources().getColor(R.color.switch_foreground);
    assertEquals(selected, ((TextView) header.findViewById(R.id.show_favorites)).getCurrentTextColor());
    assertEquals(other, ((TextView) header.findViewById(R.id.show_all)).getCurrentTextColor());
    // Moving the selection recolours both options at once, without another layout pass.
    selector.setSelected(R.id.show_all);
    assertEquals(selected, ((TextView) header.findViewById(R.id.show_all)).getCurrentTextColor());
    assertEquals(other, ((TextView) header.findViewById(R.id.show_favorites)).getCurrentTextColor());
  }

  /**
   * Builds one synthetic touch event at the given time in ms. DOWN and UP carry one finger and
   * every other action carries two, at y 200, spread pixels left and right of x 160, so the gap
   * between fingers is twice spread; for example, spread 50 puts the fingers at 110 and 210.
   */
  private static MotionEvent pinch(long time, int action, float spread) {
    int count = action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP ? 1 : 2;
    MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
    MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
    for (int i = 0; i < count; i++) {
      properties[i] = new MotionEvent.PointerProperties();
      properties[i].id = i;
      properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
      coords[i] = new MotionEvent.PointerCoords();
      coords[i].x = 160 + (i == 0 ? -spread : spread);
      coords[i].y = 200;
      coords[i].pressure = 1;
      coords[i].size = 1;
    }
    // The down time stays 0 for every event, so they form one gesture; precision is 1, and meta
    // and button state, device, edge flags, source and flags are all 0.
    return MotionEvent.obtain(0, time, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
  }

  /**
   * Replays a full pinch from spread from to spread to in twenty equal moves 10 ms apart. It then
   * maps a 900 by 300 rectangle, the bitmap's size, through the image matrix and returns the new
   * width over 900 as the scale.
   */
  private static float pinchTo(ZoomingImageView view, float from, float to) {
    // Puts pointer index 1 into the action's index bits, so POINTER_DOWN and POINTER_UP refer to
    // the second finger.
    int pointer = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
    long t = 0;
    view.dispatchTouchEvent(pinch(t, MotionEvent.ACTION_DOWN, from));
    view.dispatchTouchEvent(pinch(t += 10, MotionEvent.ACTION_POINTER_DOWN | pointer, from));
    for (int step = 1; step <= 20; step++) {
      // Step 20 lands exactly on to; for example, going from 90 to 1200 moves the spread by 55.5
      // per step.
      view.dispatchTouchEvent(pinch(t += 10, MotionEvent.ACTION_MOVE, from + (to - from) * step / 20));
    }
    view.dispatchTouchEvent(pinch(t += 10, MotionEvent.ACTION_POINTER_UP | pointer, to));
    view.dispatchTouchEvent(pinch(t + 10, MotionEvent.ACTION_UP, to));
    RectF shown = new RectF(0, 0, 900, 300);
    view.getImageMatrix().mapRect(shown);
    return shown.width() / 900;
  }

  @Test public void zoomStaysWithinItsLimits() {
    // A real activity window, so the view is attached and laid out at 320 by 400 once the looper
    // idles.
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    FrameLayout root = new FrameLayout(activity);
    ZoomingImageView view = new ZoomingImageView(activity);
    // With MATRIX, ImageView draws with the matrix given to setImageMatrix instead of computing
    // one from a fixed fit, so the measured scale is the view's own.
    view.setScaleType(android.widget.ImageView.ScaleType.MATRIX);
    root.addView(view, new FrameLayout.LayoutParams(320, 400));
    activity.setContentView(root, new ViewGroup.LayoutParams(320, 400));
    shadowOf(Looper.getMainLooper()).idle();
    view.setImageBitmap(Bitmap.createBitmap(900, 300, Bitmap.Config.ARGB_8888));
    // A pinch whose spread never changes reads the starting scale. It must be below 0.4, so the
    // 900-pixel-wide image starts shrunk toward the 320-pixel view, where 320/900 is about 0.36.
    float fit = pinchTo(view, 50, 50);
    assertTrue(fit < 0.4f);

    // The upper limit is twice the display density. The outward pinch below widens the finger gap
    // from 180 to 2400 pixels, more than thirteen times, so only the limit can hold the scale at
    // max.
    float max = 2 * view.getResources().getDisplayMetrics().density;
    // The platform scales only while the fingers are far enough apart.
    assertEquals(max, pinchTo(view, 90, 1200), 0.01f);
    // Pinching back in shrinks the image only as far as the starting fit, within 0.01, even though
    // the gap shrinks just as much.
    assertEquals(fit, pinchTo(view, 1200, 90), 0.01f);
  }
}
