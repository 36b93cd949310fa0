package com.daimajia.swipe;

/**
 * Stand-in for the swipe-row widget (not served): hears a SwipeLayout move and close.
 */
public class SimpleSwipeListener {
    /** While the surface moves; leftOffset is its distance from the closed place. */
    public void onUpdate(SwipeLayout layout, int leftOffset, int topOffset) {
    }

    /** Once the surface is back in its closed place. */
    public void onClose(SwipeLayout layout) {
    }
}
