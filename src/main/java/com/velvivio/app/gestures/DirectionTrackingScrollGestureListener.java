/*
 * Tracks which directions the finger has moved further than the system touch slop during each
 * gesture a GestureDetector feeds in. onScroll resets its state whenever a new down time appears.
 * It then adds to the net offset and to separate sums of the positive and negative scroll steps,
 * and sets direction flags that stay on. The protected getters let subclasses read those flags
 * during or after the gesture, while the other callbacks only report events as handled.
 */
package com.velvivio.app.gestures;

import android.content.Context;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

public class DirectionTrackingScrollGestureListener implements GestureDetector.OnGestureListener {
  /**
   * Touch slop in pixels, scaled for the screen by ViewConfiguration; movement must exceed it to
   * count as a direction.
   */
  private final int slop;

  private float offsetX = 0;
  private float offsetY = 0;

  private boolean hasScrolledRight = false;
  private boolean hasScrolledLeft = false;
  private boolean hasScrolledUp = false;
  private boolean hasScrolledDown = false;

  /**
   * top and left sum only the positive scroll steps on each axis, and bottom and right only the
   * negative ones, so a back-and-forth motion is seen even when the net offset stays small.
   */
  private final RectF boundaries = new RectF();

  /**
   * Down time of the gesture being tracked; a different value on the first event marks a new
   * gesture.
   */
  private long lastDownTime = 0;

  public DirectionTrackingScrollGestureListener(Context context) {
    final ViewConfiguration config = ViewConfiguration.get(context);

    slop = config.getScaledTouchSlop();
  }

  @Override
  public boolean onDown(MotionEvent event) {
    return true;
  }

  @Override
  public void onShowPress(MotionEvent event) {

  }

  @Override
  public boolean onSingleTapUp(MotionEvent event) {
    return true;
  }

  @Override
  public boolean onScroll(MotionEvent first, MotionEvent second, float distanceX, float distanceY) {
    // Without the first event the gesture can't be identified, so the scroll is reported as
    // unhandled.
    if (first == null) {
      return false;
    }

    // A new gesture has started, so reset the tracking state
    if (first.getDownTime() != lastDownTime) {
      lastDownTime = first.getDownTime();

      offsetX = 0;
      offsetY = 0;

      hasScrolledUp = false;
      hasScrolledDown = false;
      hasScrolledLeft = false;
      hasScrolledRight = false;

      boundaries.set(0, 0, 0, 0);
    }

    // GestureDetector gives distance as previous minus current position, so a positive offsetY
    // means the finger moved up and a positive offsetX means it moved left.
    offsetX += distanceX;
    offsetY += distanceY;

    // Once every flag is set nothing more can change, so the step sums are left alone.
    if (hasScrolledUp && hasScrolledDown && hasScrolledLeft && hasScrolledRight) {
      return true;
    }

    boundaries.top = Math.max(boundaries.top, boundaries.top + distanceY);
    boundaries.bottom = Math.min(boundaries.bottom, boundaries.bottom + distanceY);
    boundaries.left = Math.max(boundaries.left, boundaries.left + distanceX);
    boundaries.right = Math.min(boundaries.right, boundaries.right + distanceX);

    // Flags only turn on within a gesture. Since top - offsetY equals -bottom, the second clause
    // fires when the finger went past the slop both ways: with slop 8 and steps +20 then -30,
    // offsetY is -10, top 20 and bottom -30, so up and down are both set.
    hasScrolledUp |=
      offsetY > slop ||
        boundaries.top > slop && boundaries.top - offsetY > slop;

    hasScrolledDown |=
      -offsetY > slop ||
        -boundaries.bottom > slop && -(boundaries.bottom - offsetY) > slop;

    hasScrolledLeft |=
      offsetX > slop ||
        boundaries.left > slop && boundaries.left - offsetX > slop;

    hasScrolledRight |=
      -offsetX > slop ||
        -boundaries.right > slop && -(boundaries.right - offsetX) > slop;

    return true;
  }

  @Override
  public void onLongPress(MotionEvent event) {

  }

  @Override
  public boolean onFling(MotionEvent first, MotionEvent second, float velocityX, float velocityY) {


    return true;
  }

  protected boolean hasScrolledLeft() {
    return hasScrolledLeft;
  }

  protected boolean hasScrolledRight() {
    return hasScrolledRight;
  }

  protected boolean hasScrolledUp() {
    return hasScrolledUp;
  }

  protected boolean hasScrolledDown() {
    return hasScrolledDown;
  }

  /**
   * True once any direction has passed the slop in the current gesture.
   */
  protected boolean hasScrolled() {
    return hasScrolledLeft() || hasScrolledRight() || hasScrolledUp() || hasScrolledDown();
  }
}
