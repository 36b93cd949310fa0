package com.velvivio.app.utils;

import android.widget.AbsListView;
import android.widget.Adapter;

public class ScrollPrefetcher implements AbsListView.OnScrollListener {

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

        // Only when at least two items follow the last visible one. With 10 items, last visible 7
        // prefetches 8, and last visible 8 prefetches nothing.
        if( lastVisibleItem < totalItemCount - 2 ) {
            adapter.prefetch( lastVisibleItem + 1 );
        }
        // Only when the item before the first visible one has index 1 or more, so index 0 is never
        // prefetched here.
        if( firstVisibleItem - 1 > 0 ) {
            adapter.prefetch( firstVisibleItem - 1 );
        }
    }
}
