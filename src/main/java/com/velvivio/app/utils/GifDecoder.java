/*
 * Gives Glide's StandardGifDecoder a BitmapProvider that allocates a new bitmap or array on every
 * request and recycles bitmaps once they are released; arrays handed back are left to the garbage
 * collector.
 */
package com.velvivio.app.utils;

import android.graphics.Bitmap;
import android.support.annotation.NonNull;

import com.bumptech.glide.gifdecoder.StandardGifDecoder;

/**
 * Glide's GIF decoder with plain allocations: nothing is pooled.
 */
public class GifDecoder extends StandardGifDecoder {

    public GifDecoder() {
        super( new PlainBitmapProvider() );
    }

    private static class PlainBitmapProvider implements BitmapProvider {
        @NonNull
        @Override
        public Bitmap obtain( int width, int height, Bitmap.Config config ) {
            return Bitmap.createBitmap( width, height, config );
        }

        @Override
        public void release( Bitmap bitmap ) {
            // The bitmap is recycled at once, so the decoder must not draw from it after releasing
            // it.
            bitmap.recycle();
        }

        @Override
        public byte[] obtainByteArray( int size ) {
            return new byte[size];
        }

        @Override
        public void release( byte[] bytes ) {
        }

        @Override
        public int[] obtainIntArray( int size ) {
            return new int[size];
        }

        @Override
        public void release( int[] array ) {
        }
    }
}
