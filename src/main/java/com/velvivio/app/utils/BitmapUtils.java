/*
 * Splits bitmaps larger than the canvas's maximum bitmap size into a grid of tiles drawn as one
 * LayerDrawable. needsBigDrawable decides whether splitting is needed and getBigDrawable performs
 * it. Both read per-window limits cached in a WeakHashMap keyed by the view's window token, so an
 * entry can go once its token is unreachable. Before Ice Cream Sandwich the limit is a fixed 1024
 * by 1024.
 */
package com.velvivio.app.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.IBinder;
import android.view.Gravity;
import android.view.View;

import java.util.WeakHashMap;

public class BitmapUtils {

    /**
     * A detached view has a null window token, which WeakHashMap accepts as a key, so all such
     * views share one entry.
     */
    private static final WeakHashMap<IBinder, Point> dimensions
            = new WeakHashMap<IBinder, Point>();

    public static Drawable getBigDrawable( Canvas canvas, View view,
                                           Bitmap bitmap ) {
        Point max = getMaxTextureDimensions( canvas, view.getWindowToken() );
        return getLargeDrawable( view.getResources(), bitmap, max );
    }

    public static boolean needsBigDrawable( Canvas canvas,
                                            View view,
                                            int width,
                                            int height ) {
        boolean needsBigDrawable = false;
        // Only pre-Honeycomb or hardware-accelerated views are checked; a software-rendered view
        // on later versions never reports a need for tiles.
        if( Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ||
                view.isHardwareAccelerated() ) {
            Point max = getMaxTextureDimensions( canvas, view.getWindowToken() );
            // Either dimension alone triggers tiling, e.g. 3000x500 against a 2048x2048 limit.
            if( width > max.x || height > max.y ) {
                needsBigDrawable = true;
            }
        }
        return needsBigDrawable;
    }

    private static Point getMaxTextureDimensions( Canvas canvas, IBinder token ) {
        Point point = dimensions.get( token );
        if( point == null ) {
            point = new Point();
            if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ) {
                point.set( canvas.getMaximumBitmapWidth(),
                        canvas.getMaximumBitmapHeight() );
            }
            else {
                // Fixed fallback where the canvas cannot report its limits.
                point.set( 1024, 1024 );
            }
            // Cached on first use, so later calls for the same window reuse these limits even when
            // given a different canvas.
            dimensions.put( token, point );
        }
        return point;
    }

    private static Drawable getLargeDrawable( Resources resources,
                                              Bitmap bitmap,
                                              Point maxSize ) {
        // Ceiling division: a 5000-pixel-tall bitmap with a 2048 limit gives 3 rows, and the last
        // row is 904 pixels tall.
        int yTiles = (int)Math.ceil( bitmap.getHeight() / (float)maxSize.y );
        int xTiles = (int)Math.ceil( bitmap.getWidth() / (float)maxSize.x );
        BitmapDrawable[] tiles = new BitmapDrawable[xTiles * yTiles];
        for( int y = 0; y < yTiles; ++y ) {
            int yOffset = y * maxSize.y;
            for( int x = 0; x < xTiles; ++x ) {
                int xOffset = x * maxSize.x;
                // Edge tiles are clipped to what is left of the bitmap, so only the last row and
                // column can be smaller than the limit.
                int width = Math.min( bitmap.getWidth() - xOffset,
                        maxSize.x );
                int height = Math.min( bitmap.getHeight() - yOffset,
                        maxSize.y );
                Bitmap tileBitmap = Bitmap.createBitmap( bitmap, xOffset, yOffset,
                        width, height );
                BitmapDrawable tileDrawable = new BitmapDrawable( resources, tileBitmap );
                // LEFT|TOP keeps each tile at its natural size at its inset origin instead of
                // stretching it across the layer bounds.
                tileDrawable.setGravity( Gravity.LEFT | Gravity.TOP );
                // Row-major index; the inset loop below must compute the same index for each tile.
                tiles[y * xTiles + x] = tileDrawable;
            }
        }
        LayerDrawable largeDrawable = new LayerDrawable( tiles );
        for( int y = 0; y < yTiles; ++y ) {
            for( int x = 0; x < xTiles; ++x ) {
                // Shifts each layer to its grid position with zero right and bottom insets, so
                // each tile is placed at its original pixel offset.
                largeDrawable.setLayerInset( y * xTiles + x,
                                             x * maxSize.x,
                                             y * maxSize.y,
                                             0,
                                             0 );
            }
        }
        return largeDrawable;
    }

}
