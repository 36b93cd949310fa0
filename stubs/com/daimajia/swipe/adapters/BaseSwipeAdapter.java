package com.daimajia.swipe.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.daimajia.swipe.SwipeLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the swipe-row widget's list adapter (not served): generateView makes a new row,
 * fillValues binds every row, and closeAllItems closes each row's SwipeLayout.
 */
public abstract class BaseSwipeAdapter extends BaseAdapter {
    private final List<SwipeLayout> rows = new ArrayList<>();

    public abstract int getSwipeLayoutResourceId(int position);

    public abstract View generateView(int position, ViewGroup parent);

    public abstract void fillValues(int position, View convertView);

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = generateView(position, parent);
            rows.add((SwipeLayout) view.findViewById(getSwipeLayoutResourceId(position)));
        }
        fillValues(position, view);
        return view;
    }

    public void closeAllItems() {
        for (SwipeLayout row : rows) {
            row.close(true);
        }
    }
}
