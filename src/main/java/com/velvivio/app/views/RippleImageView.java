/*
 * Before Lollipop, draws a translucent white circle behind the image while the view is pressed;
 * the circle is centred on the view and wide enough to span its longer side. Touch down, up and
 * cancel invalidate the circle's area so the highlight appears and disappears. clip is a shared
 * scratch rectangle that calcRippleRect fills before each use.
 */
package com.velvivio.app.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * ImageView that draws a simple circular highlight while pressed on devices
 * older than Lollipop.
 */
public class RippleImageView extends ImageView {

    private final Paint bg = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF clip = new RectF();

    public RippleImageView(Context context) {
        super(context);

        // White at alpha 44 of 255 is the highlight color. Each constructor sets it, since none of
        // them delegates to another.
        bg.setColor(Color.argb(44, 255, 255, 255));
    }

    public RippleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        bg.setColor(Color.argb(44, 255, 255, 255));
    }

    public RippleImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        bg.setColor(Color.argb(44, 255, 255, 255));
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public RippleImageView(Context context, AttributeSet attrs, int defStyle, int defRes) {
        super(context, attrs, defStyle, defRes);

        bg.setColor(Color.argb(44, 255, 255, 255));
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                calcRippleRect(clip);
                postInvalidate(clip);
                break;

            default:
                // ignore
        }

        // The event is still passed on, so ImageView handles pressed state and clicks.
        return super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(@NonNull Canvas canvas) {
        // On Lollipop and later nothing extra is drawn here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            if (isPressed()) {
                calcRippleRect(clip);
                // Intersected with the view's own clip, so the circle stays within the view.
                canvas.clipRect(clip);

                canvas.drawCircle(clip.centerX(), clip.centerY(), clip.width() / 2, bg);

                // Invalidates again on every draw while pressed, so the circle is redrawn until
                // release.
                postInvalidate(clip);
            }
        }

        // The image is drawn after the circle, so it appears on top of it.
        super.onDraw(canvas);
    }

    /**
     * Converts to whole pixels; right and bottom are truncated and then extended by one, so a
     * fractional edge is still covered.
     */
    private void postInvalidate(@NonNull RectF bounds) {
        postInvalidate(
                (int) bounds.left, (int) bounds.top,
                (int) bounds.right + 1, (int) bounds.bottom + 1);
    }

    /**
     * A 100 by 50 view has its centre at 50,25 and a radius of 50, which gives a 100 by 100 square
     * moved to span 0 to 100 across and -25 to 75 down.
     */
    private void calcRippleRect(@NonNull RectF ripple) {
        ripple.set(0, 0, getWidth(), getHeight());
        final float origX = ripple.centerX();
        final float origY = ripple.centerY();

        final float radius = Math.max(getWidth(), getHeight()) / 2f;
        ripple.set(0, 0, radius * 2, radius * 2);
        ripple.offset(origX - ripple.centerX(), origY - ripple.centerY());
    }
}
