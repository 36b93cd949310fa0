/*
 * Draws one bitmap stretched to fill the canvas clip with no smoothing, so each source pixel stays
 * a sharp block. Setting a bitmap resets the matrix to identity, and the next onDraw builds the
 * scale from the clip size.
 */
package com.velvivio.app.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * ImageView replacement that uses a pixelated scaling.
 */
public class PixelyImageView extends View {

    private Bitmap bitmap;
    private Paint pixelPaint;
    private Matrix scale = new Matrix();

    public PixelyImageView(Context context) {
        super(context);
    }

    public PixelyImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PixelyImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setResource(int resource) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Turns off density scaling, so the bitmap keeps the pixel size it has in the resource.
        options.inScaled = false;

        final Bitmap bitmap = BitmapFactory.decodeResource(getResources(), resource, options);

        setBitmap(bitmap);
    }

    public void setBitmap(Bitmap newBitmap) {
        this.bitmap = newBitmap;

        // The paint is made once, with filtering off, so scaling repeats pixels instead of
        // blending them.
        if (pixelPaint == null) {
            pixelPaint = new Paint();
            pixelPaint.setAntiAlias(false);
            pixelPaint.setFilterBitmap(false);
        }

        scale = new Matrix();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (bitmap != null) {
            // An identity matrix means no scale has been set yet: a 16 by 16 bitmap in a 64 by 32
            // clip scales by 4 and 2. That scale stays until the next setBitmap.
            if (scale.isIdentity()) {
                final Rect bounds = canvas.getClipBounds();
                scale.preScale(bounds.width() / (float) bitmap.getWidth(), bounds.height() / (float) bitmap.getHeight());
            }

            canvas.drawBitmap(bitmap, scale, pixelPaint);
        }
    }
}
