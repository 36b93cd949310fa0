/*
 * Shows a bitmap through an image matrix that the user can pinch, pan and tap, and steps between a
 * list of focus rectangles in image coordinates, where focus 0 is the whole padded image. Each
 * touch stream gets a fresh EventStream, which feeds the scale, pan and tap detectors; their
 * listeners edit the shared `desired` matrix, and clamp() then bounds its scale and translation
 * and applies it. recompute() must succeed, with a drawable and a non-zero size, before the focus
 * list, view bounds and zoom limits are valid. Until then, streams go only to a pre-init tap
 * detector. Taps on the left or right third of the view move through the focus list, and a Zoomer
 * animation moves between matrices. Saved state keeps the focus index and its rect.
 */
package com.velvivio.app.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.GestureDetectorCompat;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.ViewConfiguration;
import android.view.accessibility.AccessibilityEvent;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.Toast;

import com.velvivio.app.R;
import com.velvivio.app.gestures.AOSP.ScaleGestureDetector;
import com.velvivio.app.gestures.IntegralScrollGestureListener;
import com.velvivio.app.replacements.Crashlytics;
import com.velvivio.app.utils.BitmapUtils;
import com.velvivio.app.utils.Utils;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import auto.parcel.AutoParcel;

public class ZoomingImageView extends ImageView {
    /**
     * The bitmap being shown. onDraw clears it after swapping in a big drawable, and it is null
     * when the drawable is null; while it is non-null, setMaxZoom recomputes and onDraw runs its
     * one-time size check.
     */
    private Bitmap bitmap;

    /**
     * Called when an animated zoom to a focus starts; the immediate path of zoomToFocus does not
     * call it.
     */
    public interface OnChangedFrameListener {
        void onChangedFrame(ZoomingImageView view);
    }

    /**
     * Pixels added on every side of each rect given to setFocusRects.
     */
    private int focusPadding;
    /**
     * Pixels around the intrinsic image for focus 0, and the margin that clampTranslation lets an
     * oversized image leave at an edge.
     */
    private int focusZeroPadding;
    /**
     * Bucket width used to compare the distances from a double tap to focus centres; it is the
     * scaled touch slop times a resource multiplier.
     */
    private int doubleTapCenterSlop;

    private GestureDetectorCompat touches;
    private ScaleGestureDetector scales;
    private GestureDetectorCompat taps;
    /**
     * Used instead of the other detectors for a stream that begins while needsRecomputation is
     * set.
     */
    private GestureDetectorCompat preInitTaps;
    /**
     * Index 0 holds focusZero and indexes 1..n hold the padded caller rects, all in intrinsic
     * image coordinates.
     */
    private RectF[] focus;
    private OnChangedFrameListener changedFrameListener;
    /**
     * Applied by recompute when the restored index no longer fits the focus array.
     */
    private RectF restoredFocusRect;
    private RectF focusZero;

    /**
     * Ensures onDraw checks each new bitmap against the canvas only once.
     */
    private boolean hasCheckedBitmapSize = false;
    private boolean needsRecomputation = false;
    /**
     * True until the first recompute that finds a drawable and a size; it gates the initial zoom
     * to focusZero and whether a SavedState is written.
     */
    private boolean isFirstInit = true;

    /** Holds the bounds of the intrinsic size of the image */
    private final RectF intrinsicRect = new RectF();

    /**
     * Reused output of getCurrentImageRect, so each call overwrites the rect returned by the
     * previous call.
     */
    private final RectF outIntrinsicRect = new RectF();

    /** Holds the bounds of the visible area of the image view */
    private final RectF viewRect = new RectF();

    private int currentFocus = 0;

    private boolean hasPendingRestoredState = false;

    /** The maximum scale allowed by the view */
    private float maxZoom = 2.f;

    /** The minimum scale allowed by the view */
    private float minZoom = 1.f;

    /** Manages the current event stream's state */
    private EventStream events = new EventStream();

    /**
     * Shared by the listeners, Zoomer and clamp: gesture edits accumulate here and reach the view
     * through setImageMatrix.
     */
    private final Matrix desired = new Matrix();
    /**
     * The last pinch focus point, used by clamp as the pivot for scale correction.
     */
    private final PointF desiredFocus = new PointF();

    /**
     * State of one touch stream, from ACTION_DOWN onward. hasHandledStream is null while
     * undecided, true once the view claims the stream and false once it gives the stream to the
     * parent.
     */
    private class EventStream {
        private boolean abandoned = false;
        private boolean touchCausedChanges = false;
        private Boolean hasHandledStream = null;
        private boolean onlyPreInitEvents = false;
        private boolean isScaling = false;
        private MotionEvent lastEvent = null;

        boolean startsStream(MotionEvent e) {
             return e.getActionMasked() == MotionEvent.ACTION_DOWN;
        }

        void causedChanges() {
            touchCausedChanges = true;
        }

        /**
         * True only while no ownership decision has been made for this stream.
         */
        boolean checkIfHandlingStream() {
            return hasHandledStream == null;
        }

        /**
         * Only the first decision sticks. If a pan has already released the stream, a later pinch
         * cannot reclaim it.
         */
        void setIsHandlingStream(boolean handling) {
            if (hasHandledStream == null) {
                hasHandledStream = handling;
            }
        }

        /**
         * Stays set until the next ACTION_DOWN, so the tap detector receives no further events in
         * this stream.
         */
        void setIsScaling() {
            isScaling = true;
            // Cancel any tap detection in progress now that a scale has started
            taps.onTouchEvent(makeCancelEvent(lastEvent));
        }

        /**
         * Feeds one event to the detectors that suit this stream and reacts to the decisions their
         * listeners made during the call. Once abandoned, every later event is ignored and false
         * is returned.
         */
        boolean handle(MotionEvent e, boolean viewIsPreInit) {
            lastEvent = e;

            boolean ret;

            if (!abandoned) {
                if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    onlyPreInitEvents = viewIsPreInit;
                    isScaling = false;
                }

                // Keeps ancestors from intercepting until a listener decides who owns the stream.
                if (startsStream(e)) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }

                // Reset for each event so that clamp runs only after an event that actually moved
                // or scaled `desired`.
                touchCausedChanges = false;

                ret = false;

                // onlyPreInitEvents is fixed at ACTION_DOWN, so a stream keeps its mode even if
                // recompute completes partway through.
                if (onlyPreInitEvents) {
                    ret |= preInitTaps.onTouchEvent(e);
                } else {
                    // The scale detector runs first, so a pinch that starts on this event sets
                    // isScaling before the tap detector would see the event.
                    ret |= scales.onTouchEvent(e);
                    ret |= touches.onTouchEvent(e);
                    if (!isScaling) {
                        ret |= taps.onTouchEvent(e);
                    }
                }

                // A listener gave the stream away: the same detectors get a cancel so they drop
                // their pending gestures, and the parent may intercept the rest of the stream.
                if (hasHandledStream != null && !hasHandledStream) {
                    abandoned = true;

                    MotionEvent cancel = makeCancelEvent(e);
                    if (onlyPreInitEvents) {
                        preInitTaps.onTouchEvent(cancel);
                    } else {
                        scales.onTouchEvent(cancel);
                        touches.onTouchEvent(cancel);
                        if (!isScaling) {
                            taps.onTouchEvent(cancel);
                        }
                    }

                    getParent().requestDisallowInterceptTouchEvent(false);
                } else if (touchCausedChanges) {
                    clamp();
                }
            } else {
                ret = false;
            }

            return ret && !abandoned;
        }

        /**
         * A history-free copy of the event with its action set to ACTION_CANCEL.
         */
        private MotionEvent makeCancelEvent(MotionEvent e) {
            MotionEvent cancel = MotionEvent.obtainNoHistory(e);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            return cancel;
        }
    }

    /**
     * Interpolates the scale and translation linearly from the current image matrix to a target
     * fitted to a focus rect. Uniform scale is read from MSCALE_X.
     */
    private class Zoomer extends Animation {
        private final float zoomFrom;
        private final float zoomTo;
        private final PointF translateFrom;
        private final PointF translateTo;
        private float lastInterpolatedTime = 0.f;

        private Zoomer(RectF to) {
            float[] values = new float[9];
            RectF out = new RectF();
            PointF center = new PointF();
            Matrix m = new Matrix(getImageMatrix());

            m.getValues(values);
            zoomFrom = values[Matrix.MSCALE_X];
            translateFrom = new PointF(values[Matrix.MTRANS_X], values[Matrix.MTRANS_Y]);

            // setRectToRect replaces all of m, so the earlier matrix values serve only zoomFrom
            // and translateFrom.
            m.setRectToRect(to, viewRect, Matrix.ScaleToFit.CENTER);

            m.mapRect(out, to);
            center.set(out.centerX(), out.centerY());
            // With a minimum of 0 the lower bound is 0, so only maxZoom applies. For example, a
            // target scale of 6 with maxZoom 4 is multiplied by 4/6 around the centre of the
            // mapped rect.
            clampScale(m, center, 0.f);

            m.getValues(values);
            zoomTo = values[Matrix.MSCALE_X];
            translateTo = new PointF(values[Matrix.MTRANS_X], values[Matrix.MTRANS_Y]);
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            // Once the animation has ended, the last interpolated time is reused instead of the
            // value passed in.
            if (hasEnded()) {
                interpolatedTime = lastInterpolatedTime;
            }
            lastInterpolatedTime = interpolatedTime;

            // Example: zoomFrom 1, zoomTo 3 and interpolatedTime 0.5 give z = 2; the translation
            // moves halfway in the same way.
            float z = zoomFrom + (zoomTo - zoomFrom) * interpolatedTime;
            float toX = translateFrom.x + (translateTo.x - translateFrom.x) * interpolatedTime;
            float toY = translateFrom.y + (translateTo.y - translateFrom.y) * interpolatedTime;

            // The matrix is rebuilt from scratch each frame, and because it is written into
            // `desired`, a new touch that clears the animation continues from the last frame
            // shown.
            desired.setScale(z, z);
            desired.postTranslate(toX, toY);
            setImageMatrix(desired);
        }
    }

    /**
     * Pans by integer scroll distances from the base listener and, on the first scroll it reports,
     * decides whether the view keeps the stream.
     */
    private class MyPanListener extends IntegralScrollGestureListener {
        private MyPanListener() {
            super(getContext());
        }

        @Override
        public boolean onIntegralScroll(MotionEvent e1, MotionEvent e2, int distanceX, int distanceY) {
            desired.postTranslate(-distanceX, -distanceY);

            events.causedChanges();

            // Vertical scrolls always claim the stream. A horizontal scroll claims it only if the
            // image is wider than the view and still extends past the view edge in that direction.
            // Example: with a view 1000 wide and the image at -200..1400, a leftward scroll claims
            // the stream (1400 > 1000); with the image at -400..1000, it is released.
            if (events.checkIfHandlingStream() && hasScrolled()) {
                if (hasScrolledUp() || hasScrolledDown()) {
                    // A vertical scroll is enough to take ownership of the stream
                    events.setIsHandlingStream(true);
                } else {
                    // Measured with the matrix currently shown, not with `desired` after this
                    // scroll.
                    RectF image = getCurrentImageRect(getImageMatrix());

                    if (image.width() <= viewRect.width()) {
                        // It's not possible to do a horizontal scroll, because the image fits
                        // horizontally
                        events.setIsHandlingStream(false);
                    } else if (hasScrolledLeft() && image.right > viewRect.width()) {
                        events.setIsHandlingStream(true);
                    } else if (hasScrolledRight() && image.left < 0) {
                        events.setIsHandlingStream(true);
                    } else {
                        events.setIsHandlingStream(false);
                    }
                }
            }

            return true;
        }
    }

    /**
     * Scales `desired` around the pinch focus, claims the stream and turns off tap detection for
     * its remainder.
     */
    private class MyScaleDetectorListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            final float scale = detector.getScaleFactor();

            desiredFocus.set(detector.getFocusX(), detector.getFocusY());

            desired.postScale(scale, scale, desiredFocus.x, desiredFocus.y);

            events.setIsHandlingStream(true);
            events.causedChanges();
            events.setIsScaling();

            return true;
        }
    }

    /**
     * A focus rect paired with its distance to a tap, cut into doubleTapCenterSlop-sized buckets.
     */
    static class TapMatchQuality {
        final int distance;
        final RectF focus;

        private TapMatchQuality(int distance, @NonNull RectF focus) {
            this.distance = distance;
            this.focus = focus;
        }
    }

    class MyTapListener extends GestureDetector.SimpleOnGestureListener {
        private final Matrix inverted = new Matrix();
        private final float[] point = new float[2];

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // Java's % keeps the sign of the dividend: with 4 focuses and currentFocus 0, (0 - 1)
            // % 4 is -1, which the check below turns into index 3.
            if (e.getX() < getWidth() / 3.f) {
                currentFocus = (currentFocus - 1) % focus.length;
                if (currentFocus < 0) {
                    currentFocus = focus.length - 1;
                }
                zoomToFocus(focus[currentFocus], true);
                // Gives click sound and accessibility feedback without calling performClick; a tap
                // in the middle third calls performClick instead.
                performedClick();
            } else if (e.getX() > getWidth() / 3.f * 2) {
                currentFocus = (currentFocus + 1) % focus.length;
                zoomToFocus(focus[currentFocus], true);
                performedClick();
            } else {
                performClick();
            }

            return true;
        }

        /**
         * Skips focus 0 and returns the index of the only rect containing the point, or -1 when
         * none or more than one contains it.
         */
        private int findSingleContainingRect(float x, float y) {
            int l = focus.length;
            int found = -1;

            for (int i = 1; i < l; i++) {
                if (focus[i].contains(x, y)) {
                    if (found != -1) {
                        return -1;
                    } else {
                        found = i;
                    }
                }
            }

            return found;
        }

        /**
         * Euclidean distance from the point to the rect's centre.
         */
        private double distance(float x, float y, RectF f) {
            return Math.sqrt(Math.pow(f.centerX() - x, 2.) + Math.pow(f.centerY() - y, 2.));
        }

        /**
         * Compares by identity, so it finds the exact array entry; the matches passed in always
         * come from `focus`.
         */
        final int focusIndex(RectF f) {
            int l = focus.length;
            for (int i = 0; i < l; i++) {
                if (focus[i] == f) {
                    return i;
                }
            }
            Utils.ASSERT(false, "Should be impossible");
            return -1;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // Map the coordinates to the unscaled/unwarped coordinate space
            point[0] = e.getX();
            point[1] = e.getY();
            // invert runs while the argument is evaluated, so `inverted` is filled whatever ASSERT
            // does with the result.
            Utils.ASSERT(getImageMatrix().invert(inverted), "All matrices should be invertible");
            inverted.mapPoints(point);
            final float x = point[0];
            final float y = point[1];

            int found = findSingleContainingRect(x, y);

            // If there's one containing rect, just go to that rect. Otherwise
            // compute which of the rects most closely matches the tap center
            if (found >= 0) {
                doubleTapZoomTo(found);
            } else {
                // Distances are truncated into buckets, and ties go to the lowest focus index.
                // Example: with a slop of 80 and distances 50, 120 and 150, the buckets are 0, 1
                // and 1, so only the first rect wins. With no focus rects beyond focus 0, the list
                // is empty and the view zooms to index 0.
                RectF[] subFocuses = Arrays.copyOfRange(focus, 1, focus.length);
                List<TapMatchQuality> quality = Utils.map(Arrays.asList(subFocuses), f -> {
                    int rough = (int)(distance(x, y, f) / doubleTapCenterSlop);
                    return new TapMatchQuality(rough, f);
                });
                Collections.sort(quality, (a, b) -> Utils.compare(a.distance, b.distance));
                List<TapMatchQuality> highestQuality = Utils.filter(quality, match -> match.distance == quality.get(0).distance);
                List<RectF> best = Utils.map(highestQuality, match -> match.focus);
                List<Integer> indexes = Utils.map(best, f -> focusIndex(f));

                Collections.sort(indexes);
                if (indexes.isEmpty()) {
                    doubleTapZoomTo(0);
                } else {
                    doubleTapZoomTo(indexes.get(0));
                }
            }

            return true;
        }

        private void doubleTapZoomTo(int newCurrentFocus) {
            if (newCurrentFocus == currentFocus) {
                // A convenience for turning 2 double-taps into a full zoom out.
                currentFocus = 0;
            } else {
                currentFocus = newCurrentFocus;
            }
            zoomToFocus(focus[currentFocus], true);
        }

        @Override
        public void onLongPress(MotionEvent e) {
            performLongClick();
        }

        /**
         * Returning true reports the down as consumed, so handle returns true and the view keeps
         * receiving the stream.
         */
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }
    }

    /**
     * Active before recompute has succeeded: it allows clicks and long clicks, and any scroll
     * gives the stream to the parent.
     */
    private class MyPreInitTapListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            performClick();
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Scrolling before the view is ready abandons the stream
            events.setIsHandlingStream(false);
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            performLongClick();
        }
    }

    public ZoomingImageView(Context context) {
        super(context);
        init();
    }

    public ZoomingImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ZoomingImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ZoomingImageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * Builds the four detectors with their listeners and reads the padding and slop resources.
     * Quick scale enables zooming with a double-tap drag.
     */
    private void init() {
        scales = new ScaleGestureDetector(getContext(), new MyScaleDetectorListener());
        scales.setQuickScaleEnabled(true);
        touches = new GestureDetectorCompat(getContext(), new MyPanListener());
        taps = new GestureDetectorCompat(getContext(), new MyTapListener());
        preInitTaps = new GestureDetectorCompat(getContext(), new MyPreInitTapListener());

        focusPadding = getResources().getDimensionPixelOffset(R.dimen.comic_frame_padding);
        focusZeroPadding = getResources().getDimensionPixelOffset(R.dimen.comic_image_padding);

        doubleTapCenterSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop() *
                getResources().getInteger(R.integer.double_tap_zoom_focus_slop_multiplier);

        setMaxZoom(2.f);
    }

    /**
     * Both factors are floored at 1 and multiplied. Example: zoom 2 at density 3 gives 6; zoom 0.5
     * at density 0.75 gives 1.
     */
    public void setMaxZoom(float zoom) {
        maxZoom = Math.max(1.f, zoom) * Math.max(1.f, getResources().getDisplayMetrics().density);

        if (bitmap != null) {
            recompute();
        }
    }

    public void setOnChangedFrameListener(OnChangedFrameListener listener) {
        this.changedFrameListener = listener;
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        super.setImageBitmap(bitmap);

        this.bitmap = bitmap;
        // A new bitmap must be checked again against the canvas limits in onDraw.
        hasCheckedBitmapSize = false;

        recompute();
    }

    @Override
    public void setImageDrawable(@Nullable Drawable drawable) {
        super.setImageDrawable(drawable);

        // Only bitmap drawables or null are expected; the bitmap is tracked for the size check.
        if (drawable instanceof BitmapDrawable) {
            bitmap = ((BitmapDrawable)drawable).getBitmap();
            hasCheckedBitmapSize = false;
            recompute();
        } else if (drawable == null) {
            bitmap = null;
            hasCheckedBitmapSize = false;
            recompute();
        } else {
            Utils.ASSERT(false, "Drawable must be a bitmap, was a " + drawable);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // The view rect and minZoom depend on the size, so they are rebuilt here.
        recompute();
    }

    /**
     * AutoParcel generates the implementation; it holds the focus index, that focus rect and the
     * superclass state.
     */
    @AutoParcel
    abstract static class SavedState implements Parcelable {
        static SavedState create(int currentFocus, RectF currentFocusRect, Parcelable parentState) {
            return new AutoParcel_ZoomingImageView_SavedState(
                    currentFocus,
                    currentFocusRect,
                    parentState
            );
        }
        abstract int currentFocus();
        abstract RectF currentFocusRect();
        abstract Parcelable parentState();
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        // Before the first successful recompute, the focus array may not exist, so only the
        // superclass state is saved.
        return isFirstInit ? super.onSaveInstanceState() :
                SavedState.create(
                        currentFocus,
                        focus[currentFocus],
                        super.onSaveInstanceState()
                );
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (state instanceof SavedState) {
            SavedState s = (SavedState)state;
            currentFocus = s.currentFocus();
            restoredFocusRect = s.currentFocusRect();
            // recompute applies the pending state now if the drawable and size are known;
            // otherwise a later recompute applies it.
            hasPendingRestoredState = true;
            recompute();
            super.onRestoreInstanceState(s.parentState());
        } else {
            super.onRestoreInstanceState(state);
        }
    }

    @Override
    protected void onDraw(@NonNull Canvas canvas) {
        if (!hasCheckedBitmapSize && bitmap != null) {
            hasCheckedBitmapSize = true;
            try {
                // Calling super.setImageDrawable skips this class's override, so recompute is not
                // rerun for the replacement drawable.
                if (BitmapUtils.needsBigDrawable(canvas, this, bitmap.getWidth(), bitmap.getHeight())) {
                    super.setImageDrawable(BitmapUtils.getBigDrawable(canvas, this, bitmap));
                    bitmap = null;
                }
            } catch (OutOfMemoryError e) {
                // When out of memory, the error is logged and a toast shown, and the original
                // drawable is drawn.
                Crashlytics.logException(e);
                Toast.makeText(getContext(), R.string.out_of_memory_while_viewing_episode, Toast.LENGTH_LONG).show();
            }
        }

        super.onDraw(canvas);
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        // Each ACTION_DOWN starts a fresh stream state and stops a running Zoomer, leaving
        // `desired` at its last frame.
        if (events.startsStream(event)) {
            events = new EventStream();
            clearAnimation();
        }

        // needsRecomputation marks the view as not ready, which sends the stream to the pre-init
        // tap detector.
        return events.handle(event, needsRecomputation);
    }

    public void zoomToFocus(@NonNull RectF r, boolean animate) {
        // Only the animated path notifies the frame listener.
        if (animate) {
            Zoomer z = new Zoomer(r);
            z.setDuration(300);
            z.setInterpolator(new AccelerateDecelerateInterpolator());
            startAnimation(z);

            if (changedFrameListener != null) {
                changedFrameListener.onChangedFrame(this);
            }
        } else {
            // Compute the matrix to fit the focus exactly
            desired.set(getImageMatrix());
            desired.setRectToRect(r, viewRect, Matrix.ScaleToFit.CENTER);

            // Keep the scale within bounds, scaling around the center of the mapped focus
            RectF out = new RectF();
            desired.mapRect(out, r);

            clampScale(desired, new PointF(out.centerX(), out.centerY()), 0.f);

            setImageMatrix(desired);
        }
    }

    public void setFocusRects(@NonNull RectF[] focus) {
        // Caller rects shift up by one index: three rects give an array of length 4. Slot 0 may
        // hold null until recompute fills it.
        this.focus = new RectF[focus.length + 1];
        // Focus 0 means "show everything"
        this.focus[0] = focusZero;
        int l = focus.length;
        for (int i = 0; i < l; i++) {
            final RectF padded = new RectF(focus[i]);
            padded.inset(-focusPadding, -focusPadding);
            this.focus[i + 1] = padded;
        }
    }

    /**
     * Click feedback without invoking the click listener.
     */
    private void performedClick() {
        playSoundEffect(SoundEffectConstants.CLICK);
        sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_CLICKED);
    }

    private void recompute() {
        // The view is not ready yet; needsRecomputation keeps touches in pre-init mode until a
        // later call succeeds.
        if (getDrawable() == null || getHeight() == 0 || getWidth() == 0) {
            needsRecomputation = true;
            return;
        }

        needsRecomputation = false;

        // Only right and bottom are set, so both rects keep their origin at 0,0.
        intrinsicRect.right = getDrawable().getIntrinsicWidth();
        intrinsicRect.bottom = getDrawable().getIntrinsicHeight();

        viewRect.right = getWidth();
        viewRect.bottom = getHeight();

        // Create a focus about the size of the intrinsic bounds of the image, plus padding
        focusZero = new RectF(intrinsicRect);
        focusZero.inset(-focusZeroPadding, -focusZeroPadding);

        if (focus == null) {
            focus = new RectF[]{focusZero};
        } else {
            focus[0] = focusZero;
        }

        // The minimum scale allowed is the smallest one, horizontally or vertically, that
        // fits the padded image inside the view
        minZoom = Math.min(getHeight() / focusZero.height(), getWidth() / focusZero.width());

        // A restored index that still fits is used directly; otherwise the restored rect is shown
        // and the index falls back to 0.
        if (hasPendingRestoredState) {
            if (currentFocus < focus.length) {
                zoomToFocus(focus[currentFocus], false);
                hasPendingRestoredState = false;
            } else {
                // The restored focus index is out of range; use the restored rect instead
                zoomToFocus(restoredFocusRect, false);
                currentFocus = 0;
                hasPendingRestoredState = false;
            }
        } else if (isFirstInit) {
            zoomToFocus(focusZero, false);
        }
        isFirstInit = false;
    }

    /**
     * Bounds the scale around the last pinch focus, using the lower of 1 and minZoom, then limits
     * the translation and applies the result.
     */
    private void clamp() {
        clampScale(desired, desiredFocus, 1.f);
        clampTranslation(desired);
        setImageMatrix(desired);
    }

    /**
     * Returns the shared outIntrinsicRect, which the next call overwrites.
     */
    private RectF getCurrentImageRect(@NonNull Matrix m) {
        m.mapRect(outIntrinsicRect, intrinsicRect);
        return outIntrinsicRect;
    }

    private void clampScale(@NonNull Matrix m, @NonNull PointF focus, float minimum) {
        // The lower bound may drop below the given minimum when needed to fit the whole image
        float min = Math.min(minimum, minZoom);

        RectF current = getCurrentImageRect(m);
        // The current scale is taken from the width ratio alone.
        float scale = current.width() / getDrawable().getIntrinsicWidth();
        if (scale < min || scale > maxZoom) {
            // Converts the bounded absolute scale into a relative factor. Example: a scale of 5
            // with maxZoom 4 gives 4 * w / (5 * w) = 0.8.
            float clampedScale = Utils.bounded(min, scale, maxZoom).floatValue() * getDrawable().getIntrinsicWidth() / current.width();
            m.postScale(clampedScale, clampedScale, focus.x, focus.y);
        }
    }

    /**
     * For each axis, an image larger than the view minus the margins may not leave more than
     * focusZeroPadding of space at either edge, and a smaller image is centred. Example: width
     * 1000, padding 20, an image 1200 wide with left edge 50 is moved by -30. `current` is
     * measured once, before both shifts, which is enough because a horizontal shift leaves the
     * vertical bounds unchanged.
     */
    private void clampTranslation(@NonNull Matrix m) {
        RectF current = getCurrentImageRect(m);

        if (current.width() > getWidth() - focusZeroPadding * 2) {
            if (current.left > focusZeroPadding) {
                m.postTranslate(-(current.left - focusZeroPadding), 0);
            } else if (current.right < getWidth() - focusZeroPadding) {
                m.postTranslate(-(current.right - getWidth() + focusZeroPadding), 0);
            }
        } else {
            float correction = current.centerX() - getWidth() / 2.f;
            if (correction != 0.f) {
                m.postTranslate(-correction, 0);
            }
        }

        if (current.height() > getHeight() - focusZeroPadding * 2) {
            if (current.top > focusZeroPadding) {
                m.postTranslate(0, -(current.top - focusZeroPadding));
            } else if (current.bottom < getHeight() - focusZeroPadding) {
                m.postTranslate(0, -(current.bottom - getHeight() + focusZeroPadding));
            }
        } else {
            float correction = current.centerY() - getHeight() / 2.f;
            if (correction != 0.f) {
                m.postTranslate(0, -correction);
            }
        }
    }
}
