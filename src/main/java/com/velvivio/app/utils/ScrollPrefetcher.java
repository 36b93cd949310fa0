/*
 * Scroll listener for an AbsListView that, on every scroll callback, asks its adapter to prefetch
 * the item just beyond each edge of the visible range.
 */
package com.velvivio.app.utils;

import android.widget.AbsListView;
import android.widget.Adapter;

public class ScrollPrefetcher implements AbsListView.OnScrollListener {

    /**
     * The list's adapter, also able to prepare a position before it scrolls into view.
     */
    public interface Prefetchable extends Adapter {
        void prefetch( int position );
    }

    private final Prefetchable adapter;

    public ScrollPrefetcher( Prefetchable adapter ) {
        this.adapter = adapter;
    }

    @Override
    public void onScrollStateChanged( AbsListView view, int scrollState ) {

    }

    @Override
    public void onScroll( AbsListView view,
                          int firstVisibleItem,
                          int visibleItemCount,
                          int totalItemCount ) {
        // An empty list has nothing to prefetch.
        if( totalItemCount == 0 ) {
            return;
        }

        int lastVisibleItem = firstVisibleItem + visibleItemCount - 1;

        // The item next to the visible ones on either side, whenever it exists. With 10 items,
        // last visible 8 prefetches 9, and first visible 1 prefetches 0.
        if( lastVisibleItem < totalItemCount - 1 ) {
            adapter.prefetch( lastVisibleItem + 1 );
        }
        if( firstVisibleItem > 0 ) {
            adapter.prefetch( firstVisibleItem - 1 );
        }
    }
}
