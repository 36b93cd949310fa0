/*
 * Draws a rounded outline around its TextView children and fills a rounded shape behind the child
 * whose id is selected, setting text colors to match. setSelected builds that shape from the
 * selected child's size and position in the row. If the view has no width yet, setSelected clears
 * the shape, and onLayout calls it again when the shape is missing or the layout has changed.
 * onDraw paints the outline, and drawChild paints the fill under the selected child before drawing
 * the child.
 */
package com.velvivio.app.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Build;
import android.support.annotation.IdRes;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvivio.app.R;

/**
 * Switch is a row of options drawn inside a rounded border, with the selected
 * option filled in.  Selection is made by passing an id into {@link #setSelected(int)}.
 *
 * Individual options from the switch need to be done as {@code TextView} children
 * of this view.
 *
 * The color scheme for the switch are colors {@code switch_foreground},
 * {@code switch_foreground_selected}, and {@code switch_background_selected}.
 */
public class Switch extends LinearLayout {

    /**
     * Corner radius in pixels, used by the outline and by the outer corners of the fill.
     */
    private float radius;
    private int foreground;
    private int foregroundSelected;
    private int backgroundSelected;

    /**
     * drawChild compares every child's id with this to find where to paint the fill.
     */
    @IdRes private int selectedId;

    /**
     * Fill behind the selected child; null until it can be sized.
     */
    private RoundRectShape fillShape;
    private final RectF border = new RectF();
    private final Paint edge = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fill = new Paint();

    public Switch(Context context) {
        super(context);

        init();
    }

    public Switch(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public Switch(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public Switch(Context context, AttributeSet attrs, int defStyle, int defRes) {
        super(context, attrs, defStyle, defRes);

        init();
    }

    private void init() {
        final Resources res = getResources();

        this.foregroundSelected = res.getColor(R.color.switch_foreground_selected);
        this.foreground = res.getColor(R.color.switch_foreground);
        this.backgroundSelected = res.getColor(R.color.switch_background_selected);

        this.fill.setColor(backgroundSelected);
        this.fill.setStyle(Paint.Style.FILL);

        this.edge.setColor(backgroundSelected);
        this.edge.setStyle(Paint.Style.STROKE);
        // Both dimensions are floored at 1 pixel, so the outline and the corners stay visible when
        // a resource gives 0.
        float stroke = Math.max(1, getResources().getDimensionPixelSize(R.dimen.switch_stroke_width));
        this.edge.setStrokeWidth(stroke);
        this.radius = Math.max(1, getResources().getDimensionPixelSize(R.dimen.switch_radius));

        // LinearLayout skips onDraw by default; this turns it back on so the outline is drawn.
        setWillNotDraw(false);
    }

    public void setSelected(@IdRes int viewId) {
        this.selectedId = viewId;

        if (getWidth() == 0) {
            // not laid out yet; onLayout sees the missing shape and calls back in
            fillShape = null;

        } else {
            final int l = getChildCount();
            for(int i = 0; i < l; i++) {
                // Every child is cast to TextView, so a child of any other type throws
                // ClassCastException here.
                final TextView child = (TextView) getChildAt(i);
                if (child.getId() == selectedId) {
                    // The radii come in x,y pairs for top-left, top-right, bottom-right and
                    // bottom-left. Only the first child rounds its left corners and only the last
                    // child rounds its right ones; a single child rounds all four.
                    fillShape = new RoundRectShape(
                            new float[] {
                                    i == 0 ? radius : 0, i == 0 ? radius : 0,
                                    i == l - 1 ? radius : 0, i == l - 1 ? radius : 0,
                                    i == l - 1 ? radius : 0, i == l - 1 ? radius : 0,
                                    i == 0 ? radius : 0, i == 0 ? radius : 0,
                            },
                            null,
                            null);

                    // Half a stroke is removed for each outer edge, and a full stroke is removed
                    // from the height. A 100 by 40 first child with a 4 px stroke, in a row of
                    // three, gives 98 by 36.
                    int numBorders = (i == 0 ? 1 : 0) + (i == l-1 ? 1 : 0);
                    float width = child.getWidth() - edge.getStrokeWidth() / 2 * numBorders;
                    float height = child.getHeight() - edge.getStrokeWidth();
                    fillShape.resize(width, height);

                    child.setTextColor(foregroundSelected);
                }
                else {
                    child.setTextColor(foreground);
                }
            }

            invalidate();
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // A changed layout can change child sizes, so the shape is rebuilt. A null shape means
        // setSelected ran before layout.
        if (changed || fillShape == null) {
            setSelected(this.selectedId);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // adjust the border to take into account the stroke width so that the edges
        // draw correctly
        border.set(0, 0, getWidth(), getHeight());
        // Half the stroke lies outside the path, so insetting by half a stroke keeps the whole
        // stroke inside the view.
        border.inset(edge.getStrokeWidth() / 2, edge.getStrokeWidth() / 2);

        canvas.drawRoundRect(border, radius, radius, edge);

        super.onDraw(canvas);
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        if (child.getId() == selectedId) {
            // Saves the canvas so that the translation applies only to the fill; it is restored
            // before the child is drawn.
            int savepoint = canvas.save();

            float l = child.getLeft();
            // Only the first child is shifted right by half a stroke to sit inside the left
            // outline, while every child's fill moves down by half a stroke to clear the top
            // outline.
            if (getChildAt(0) == child) {
                l += edge.getStrokeWidth() / 2;
            }
            canvas.translate(l, child.getTop() + (edge.getStrokeWidth() / 2));

            fillShape.draw(canvas, fill);

            canvas.restoreToCount(savepoint);
        }

        return super.drawChild(canvas, child, drawingTime);
    }
}
