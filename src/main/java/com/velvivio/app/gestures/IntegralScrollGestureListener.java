package com.velvivio.app.gestures;

import android.content.Context;
import android.view.MotionEvent;

/**
 * Reports scrolls in whole pixels. The fractions left over are carried into the next scroll, so
 * a gesture's total movement is kept.
 */
public abstract class IntegralScrollGestureListener extends DirectionTrackingScrollGestureListener {
  private float remainderX = 0;
  private float remainderY = 0;

  public IntegralScrollGestureListener(Context context) {
    super(context);
  }

  public abstract boolean onIntegralScroll(MotionEvent first, MotionEvent second, int distanceX, int distanceY);

  @Override
  public boolean onScroll(MotionEvent first, MotionEvent second, float distanceX, float distanceY) {
    super.onScroll(first, second, distanceX, distanceY);

    remainderX += distanceX;
    remainderY += distanceY;
    // Truncation toward zero, so what is left keeps the sign of the movement.
    int x = (int) remainderX;
    int y = (int) remainderY;
    remainderX -= x;
    remainderY -= y;

    return onIntegralScroll(first, second, x, y);
  }
}
