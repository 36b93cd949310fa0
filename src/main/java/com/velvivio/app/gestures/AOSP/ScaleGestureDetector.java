/*
 * Wraps android.view.ScaleGestureDetector so that listeners get this wrapper instead of the
 * platform detector. Each platform callback is forwarded with ScaleGestureDetector.this, and the
 * getters and setQuickScaleEnabled read from or set the wrapped detector. Motion events have to be
 * passed in through onTouchEvent, because the wrapped detector only calls back while handling
 * them.
 */
package com.velvivio.app.gestures.AOSP;

import android.content.Context;
import android.view.MotionEvent;

/**
 * Hands on to the platform's ScaleGestureDetector, reporting this class to its listener.
 */
public class ScaleGestureDetector {

  public interface OnScaleGestureListener {
    boolean onScale(ScaleGestureDetector detector);
    boolean onScaleBegin(ScaleGestureDetector detector);
    void onScaleEnd(ScaleGestureDetector detector);
  }

  /**
   * onScaleBegin returns true so the gesture is accepted, while onScale returns false, which the
   * platform detector takes as the event not handled, so its scale factor keeps building from the
   * last handled event.
   */
  public static class SimpleOnScaleGestureListener implements OnScaleGestureListener {
    @Override public boolean onScale(ScaleGestureDetector detector) {
      return false;
    }

    @Override public boolean onScaleBegin(ScaleGestureDetector detector) {
      return true;
    }

    @Override public void onScaleEnd(ScaleGestureDetector detector) {
    }
  }

  private final android.view.ScaleGestureDetector detector;

  public ScaleGestureDetector(Context context, final OnScaleGestureListener listener) {
    detector = new android.view.ScaleGestureDetector(context,
        new android.view.ScaleGestureDetector.OnScaleGestureListener() {
          @Override public boolean onScale(android.view.ScaleGestureDetector d) {
            // The platform detector d is not passed on; callers only ever see the wrapper.
            return listener.onScale(ScaleGestureDetector.this);
          }

          @Override public boolean onScaleBegin(android.view.ScaleGestureDetector d) {
            return listener.onScaleBegin(ScaleGestureDetector.this);
          }

          @Override public void onScaleEnd(android.view.ScaleGestureDetector d) {
            listener.onScaleEnd(ScaleGestureDetector.this);
          }
        });
  }

  public void setQuickScaleEnabled(boolean scales) {
    detector.setQuickScaleEnabled(scales);
  }

  public boolean onTouchEvent(MotionEvent event) {
    return detector.onTouchEvent(event);
  }

  public float getScaleFactor() {
    return detector.getScaleFactor();
  }

  public float getFocusX() {
    return detector.getFocusX();
  }

  public float getFocusY() {
    return detector.getFocusY();
  }
}
