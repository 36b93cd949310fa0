/*
 * Slides the last child sideways over the first, by drag, toggle() or close(). Each move, and each
 * animation frame of an open or close, reports the offset to every listener with onUpdate. Each
 * return to zero also fires onClose.
 */
package com.daimajia.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the swipe-row widget (not served). The last child is the surface and the first the
 * layer under it: dragging the surface left, or toggle(), slides it aside by the layer's width;
 * close() slides it back. A tap on a closed row is the list's item click, a tap on an open row
 * closes it.
 */
public class SwipeLayout extends FrameLayout {
    private static final int DURATION = 200;

    private final List<SimpleSwipeListener> listeners = new ArrayList<>();
    private final int touchSlop;
    private float downX;
    private float downOffset;
    private boolean dragging;

    public SwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        setClickable(true);
    }

    public void addSwipeListener(SimpleSwipeListener listener) {
        listeners.add(listener);
    }

    public void toggle() {
        if (isOpen()) {
            close(true);
        } else {
            // This stub only opens leftward, by the first child's width. The library's SwipeLayout
            // can also open from other drag edges.
            slideTo(-openWidth(), true);
        }
    }

    public void close(boolean smooth) {
        slideTo(0, smooth);
    }

    private View surface() {
        return getChildAt(getChildCount() - 1);
    }

    private int openWidth() {
        return getChildAt(0).getWidth();
    }

    private boolean isOpen() {
        return surface().getTranslationX() != 0;
    }

    private void moveTo(float offset) {
        surface().setTranslationX(offset);
        for (SimpleSwipeListener l : listeners) {
            l.onUpdate(this, (int) offset, 0);
        }
    }

    /**
     * Listeners here only get onUpdate and onClose. The library's swipe listener also hears when
     * opening starts and ends, when closing starts and when the hand is released.
     */
    private void slideTo(final float offset, boolean smooth) {
        final Runnable done = () -> {
            moveTo(offset);
            if (offset == 0) {
                for (SimpleSwipeListener l : listeners) {
                    l.onClose(this);
                }
            }
        };
        if (smooth) {
            surface().animate().translationX(offset).setDuration(DURATION)
                .setUpdateListener(a -> moveTo(surface().getTranslationX()))
                .withEndAction(done);
        } else {
            surface().animate().cancel();
            done.run();
        }
    }

    private void startGesture(MotionEvent down) {
        downX = down.getX();
        downOffset = surface().getTranslationX();
        dragging = false;
    }

    /** A sideways move past the slop takes the gesture from a child; onTouchEvent then drags. */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            startGesture(event);
        }
        return event.getActionMasked() == MotionEvent.ACTION_MOVE
            && Math.abs(event.getX() - downX) > touchSlop;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startGesture(event);
                break;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.abs(event.getX() - downX) > touchSlop) {
                    dragging = true;
                    cancelLongPress();
                    ViewParent parent = getParent();
                    if (parent != null) {
                        parent.requestDisallowInterceptTouchEvent(true);
                    }
                }
                if (dragging) {
                    moveTo(Math.max(-openWidth(), Math.min(0, downOffset + event.getX() - downX)));
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    // Settles on the nearer side.
                    slideTo(surface().getTranslationX() < -openWidth() / 2f ? -openWidth() : 0, true);
                    return true;
                }
                break;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean performClick() {
        super.performClick();
        if (isOpen()) {
            close(true);
            return true;
        }
        ViewParent parent = getParent();
        while (parent != null && !(parent instanceof AdapterView)) {
            parent = parent.getParent();
        }
        View row = this;
        while (parent != null && row.getParent() != parent) {
            row = (View) row.getParent();
        }
        if (parent != null) {
            AdapterView<?> list = (AdapterView<?>) parent;
            int position = list.getPositionForView(row);
            if (position != AdapterView.INVALID_POSITION) {
                list.performItemClick(row, position, list.getItemIdAtPosition(position));
            }
        }
        return true;
    }
}
