/*
 * Shows a cached image first, then refreshes it from the network once per URI for the life of this
 * object. load reads Picasso's caches only; on a hit or a miss the callback reloads the same URI
 * into the same view, skipping the memory cache. A successful reload records the URI, so later
 * loads skip the refresh. prefetch warms the cache offline at low priority.
 */
package com.velvivio.app.utils;

import android.content.Context;
import android.widget.ImageView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import java.util.HashSet;
import java.util.Set;

public class StaleUntilRevalidated {

    private final Picasso picasso;
    /**
     * URIs already refreshed by this instance. A failed refresh leaves the URI out, so the next
     * load tries again.
     */
    private final Set<String> revalidatedUris = new HashSet<String>();

    public StaleUntilRevalidated( Context context ) {
        picasso = Picasso.with( context );
    }

    public void prefetch( String uri ) {
        picasso.load( uri )
                .networkPolicy( NetworkPolicy.OFFLINE )
                .priority( Picasso.Priority.LOW )
                .fetch();
    }

    public void load( String uri, ImageView into ) {
        // Clears the old image so a recycled view does not keep showing another URI's bitmap while
        // the cache lookup runs.
        into.setImageBitmap( null );
        picasso.load( uri )
                .networkPolicy( NetworkPolicy.OFFLINE )
                .into( into, new CachedCallback( uri, into ) );
    }

    private class CachedCallback implements Callback {
        private final String uri;
        private final ImageView into;

        private CachedCallback( String uri, ImageView into ) {
            this.uri = uri;
            this.into = into;
        }

        @Override
        public void onSuccess() {
            if( ! revalidatedUris.contains( uri ) ) {
                revalidate();
            }
        }

        @Override
        public void onError() {
            if( !revalidatedUris.contains( uri ) ) {
                revalidate();
            }
        }

        private void revalidate() {
            // NO_CACHE skips the memory-cache lookup so the image is fetched again. noPlaceholder
            // keeps the stale image visible until the new one arrives.
            picasso.load( uri )
                    .memoryPolicy( MemoryPolicy.NO_CACHE )
                    .noPlaceholder()
                    .priority( Picasso.Priority.LOW )
                    .into( into, new NetworkCallback( uri ) );

        }
    }

    private class NetworkCallback implements Callback {
        private final String uri;

        private NetworkCallback( String uri ) {
            this.uri = uri;
        }

        @Override
        public void onSuccess() {
            revalidatedUris.add( uri );
        }

        @Override
        public void onError() {

        }
    }
}
