/*
 * Holds the zooming view's saved focus index, focus rectangle and parent view state as an
 * immutable value that can be compared, hashed and sent through a Parcel. The public constructor
 * rejects a null rectangle or parent state. The Parcel constructor reads the three values back in
 * the same order writeToParcel writes them, so a change on one side needs the same change on the
 * other.
 */
package com.velvivio.app.views;

import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;

final class AutoParcel_ZoomingImageView_SavedState extends ZoomingImageView.SavedState {
    private final int currentFocus;
    private final RectF currentFocusRect;
    private final Parcelable parentState;

    /**
     * Both object fields must be non-null, because equals and hashCode call methods on them
     * without checks.
     */
    AutoParcel_ZoomingImageView_SavedState(
            int currentFocus,
            RectF currentFocusRect,
            Parcelable parentState) {
        this.currentFocus = currentFocus;
        if (currentFocusRect == null) {
            throw new NullPointerException("Null currentFocusRect");
        }
        this.currentFocusRect = currentFocusRect;
        if (parentState == null) {
            throw new NullPointerException("Null parentState");
        }
        this.parentState = parentState;
    }

    @Override
    int currentFocus() {
        return currentFocus;
    }

    @Override
    RectF currentFocusRect() {
        return currentFocusRect;
    }

    @Override
    Parcelable parentState() {
        return parentState;
    }

    @Override
    public String toString() {
        return "SavedState{"
                + "currentFocus=" + currentFocus + ", "
                + "currentFocusRect=" + currentFocusRect + ", "
                + "parentState=" + parentState
                + "}";
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        // Accepts any SavedState, not only this class, and compares through its accessor methods;
        // the rectangle and the parent state are compared with their own equals.
        if (o instanceof ZoomingImageView.SavedState) {
            ZoomingImageView.SavedState that = (ZoomingImageView.SavedState) o;
            return (this.currentFocus == that.currentFocus())
                    && this.currentFocusRect.equals(that.currentFocusRect())
                    && this.parentState.equals(that.parentState());
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Each field is folded in by multiplying the running value and XOR-ing in the field's
        // hash, so field order changes the result. Objects that are equal give equal hashes, since
        // the same three fields are used.
        int h = 1;
        h *= 1000003;
        h ^= currentFocus;
        h *= 1000003;
        h ^= currentFocusRect.hashCode();
        h *= 1000003;
        h ^= parentState.hashCode();
        return h;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<AutoParcel_ZoomingImageView_SavedState> CREATOR
            = new Parcelable.Creator<AutoParcel_ZoomingImageView_SavedState>() {
        @Override
        public AutoParcel_ZoomingImageView_SavedState createFromParcel(Parcel in) {
            return new AutoParcel_ZoomingImageView_SavedState(in);
        }

        @Override
        public AutoParcel_ZoomingImageView_SavedState[] newArray(int size) {
            return new AutoParcel_ZoomingImageView_SavedState[size];
        }
    };

    /**
     * Passed to readValue so that values written by writeValue can be rebuilt from their class
     * names.
     */
    private static final ClassLoader CL = AutoParcel_ZoomingImageView_SavedState.class.getClassLoader();

    /**
     * Reads the values in write order: the focus as a boxed Integer that is unboxed when passed
     * on, then the rectangle, then the parent state. A null read for either object makes the
     * public constructor throw.
     */
    private AutoParcel_ZoomingImageView_SavedState(Parcel in) {
        this(
                (Integer) in.readValue(CL),
            (RectF) in.readValue(CL),
            (Parcelable) in.readValue(CL));
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(currentFocus);
        dest.writeValue(currentFocusRect);
        dest.writeValue(parentState);
    }
}
