/*
 * Measures as an ImageView, then replaces one side with the other side times a proportion taken
 * from XML or from setProportion. initAttrs accepts a width attribute or a height attribute but
 * not both, read as an "a/b" string or a float, and throws on any other format. With no attribute
 * the proportion stays 0 and the width measures as 0.
 */
package com.velvivio.app.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageView;

import com.velvivio.app.R;

/**
 * Simple subclass of {@link ImageView} that resizes itself to a fixed proportion of either
 * its width or height.
 *
 * In order to configure, set either {@code proportional-width} or {@code proportional-height},
 * given as a fraction such as {@code "1/4"} or as a float such as {@code 0.25}.
 */
public class ProportionalImageView extends ImageView {
    /**
     * Multiplier for the other side: the height is width times this when adjustHeight is true,
     * otherwise the width is height times this.
     */
    private float proportion = 0;
    private boolean adjustHeight = false;

    /**
     * Indexes into the attribute array obtained in initAttrs.
     */
    private static final int WIDTH = 0;
    private static final int HEIGHT = 1;

    public ProportionalImageView(Context context) {
        super(context);
        initAttrs(context, null, 0, 0);
    }

    public ProportionalImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttrs(context, attrs, 0, 0);
    }

    public ProportionalImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttrs(context, attrs, defStyle, 0);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ProportionalImageView(Context context, AttributeSet attrs, int defStyle, int defRes) {
        super(context, attrs, defStyle, defRes);
        initAttrs(context, attrs, defStyle, defRes);
    }

    protected void initAttrs(Context context, AttributeSet attrs, int defStyle, int defRes) {
        if (attrs != null) {
            final TypedArray t = context
                    .obtainStyledAttributes(attrs, R.styleable.ProportionalImageView, defStyle, defRes);

            boolean hasWidth = t.hasValue(WIDTH);
            boolean hasHeight = t.hasValue(HEIGHT);
            if (hasWidth && hasHeight) {
                throw new IllegalArgumentException("Cannot have both proportional-width and proportional-height set");
            }
            else if (hasWidth || hasHeight) {
                // The height is adjusted only when the height attribute was given; a width
                // attribute leaves adjustHeight false.
                adjustHeight = hasHeight;
                int index = hasWidth ? WIDTH : HEIGHT;
                TypedValue tv = t.peekValue(index);
                if (tv == null) {
                    return;
                }
                switch (tv.type) {
                    case TypedValue.TYPE_STRING: {
                        // "1/4" splits into "1" and "4", giving 0.25. A string without exactly one
                        // slash throws here, and a part that is not a number throws
                        // NumberFormatException from parseInt.
                        String[] values = TextUtils.split(tv.string.toString(), "/");
                        if (values.length != 2) {
                            throw new IllegalArgumentException("Illegal format for proportion, must be in \"1/3\" fraction format.  Given: " + tv.string);
                        }

                        int numerator = Integer.parseInt(values[0]);
                        int denominator = Integer.parseInt(values[1]);

                        this.proportion = (1.0f * numerator) / denominator;
                        break;
                    }

                    case TypedValue.TYPE_FLOAT: {
                        this.proportion = tv.getFloat();
                        break;
                    }

                    default: {
                        throw new IllegalArgumentException("Unsupported format for proportion.  Given: " + tv.string + " Interpreted as type: " + tv.type);
                    }
                }
            }

            t.recycle();
        }

        // Also runs when there are no attributes, which checks the default of 0.
        assertSaneProportion(this.proportion, this.adjustHeight);
    }

    /**
     * Checks before storing, so a negative value leaves the old settings in place. It then
     * requests layout so that onMeasure applies the new proportion.
     */
    public void setProportion(float proportion, boolean adjustHeight) {
        assertSaneProportion(proportion, adjustHeight);

        this.proportion = proportion;
        this.adjustHeight = adjustHeight;
        requestLayout();
    }

    private void assertSaneProportion(float proportion, boolean adjustHeight) {
        // Zero passes this check; only negative values throw.
        if (proportion < 0) {
            throw new IllegalArgumentException("Cannot resize "
                    + (adjustHeight ? "height" : "width") + " "
                    + "to be a negative multiple of " + (adjustHeight ? "width" : "height"));
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // ImageView measures first, then one side is overridden: a measured width of 200 with
        // proportion 0.5 and adjustHeight true gives 200 by 100. The cast truncates, so 0.3 of 101
        // gives 30.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (adjustHeight) {
            setMeasuredDimension(getMeasuredWidth(), (int) (getMeasuredWidth() * proportion));
        } else {
            setMeasuredDimension((int) (getMeasuredHeight() * proportion), getMeasuredHeight());
        }
    }

}
