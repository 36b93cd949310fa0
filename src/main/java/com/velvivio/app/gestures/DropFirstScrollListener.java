/*
 * Wraps another gesture listener and forwards every callback to it except the first onScroll of
 * each gesture, which it swallows and reports as unhandled. onDown rearms the drop, so for the
 * sequence down, scroll, scroll only the second scroll reaches the wrapped listener.
 */
package com.velvivio.app.gestures;

import android.view.GestureDetector;
import android.view.MotionEvent;

public class DropFirstScrollListener implements GestureDetector.OnGestureListener {
  private final GestureDetector.OnGestureListener listener;

  private boolean dropped;

  public DropFirstScrollListener(GestureDetector.OnGestureListener listener) {
    this.listener = listener;
  }

  @Override
  public boolean onDown(MotionEvent motionEvent) {
    // Each new gesture must lose its first scroll again.
    dropped = false;

    return listener.onDown(motionEvent);
  }

  @Override
  public void onShowPress(MotionEvent motionEvent) {
    listener.onShowPress(motionEvent);
  }

  @Override
  public boolean onSingleTapUp(MotionEvent motionEvent) {
    return listener.onSingleTapUp(motionEvent);
  }

  @Override
  public boolean onScroll(MotionEvent first, MotionEvent second, float distanceX, float distanceY) {
    if (dropped) {
      return listener.onScroll(first, second, distanceX, distanceY);
    }

    // The swallowed event's distances are never passed on, so the wrapped listener misses that
    // first step of movement.
    dropped = true;

    return false;
  }

  @Override
  public void onLongPress(MotionEvent motionEvent) {
    listener.onLongPress(motionEvent);
  }

  @Override
  public boolean onFling(MotionEvent first, MotionEvent second, float velocityX, float velocityY) {
    return listener.onFling(first, second, velocityX, velocityY);
  }
}
