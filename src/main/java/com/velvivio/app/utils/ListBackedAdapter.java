/*
 * A BaseAdapter whose count and items come from a list that updateContents can swap out, notifying
 * observers so attached views refresh; subclasses still have to supply getView and getItemId.
 */
package com.velvivio.app.utils;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * An adapter over a list; subclasses make the views.
 */
public abstract class ListBackedAdapter<T> extends BaseAdapter {
    private final Context context;
    private List<T> contents;

    public ListBackedAdapter( Context context, List<T> contents ) {
        this.context = context;
        this.contents = contents;
    }

    public Context getContext() {
        return context;
    }

    /**
     * The given list is kept as it is, not copied, and observers only hear of the change through
     * the notification below.
     */
    public void updateContents( List<T> contents ) {
        this.contents = contents;
        notifyDataSetChanged();
    }

    public T getTypedItem( int position ) {
        return contents.get( position );
    }

    @Override
    public int getCount() {
        return contents.size();
    }

    @Override
    public Object getItem( int position ) {
        return getTypedItem( position );
    }
}
