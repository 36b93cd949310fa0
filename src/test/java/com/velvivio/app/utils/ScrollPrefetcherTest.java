/*
 * Checks that the scroll prefetcher, given the first visible row, the visible row count and the
 * total, asks its adapter to prefetch the row just past each end of the visible range. Each
 * request is recorded in a shared list, and the list is cleared between scroll calls so that every
 * assertion sees only one call's requests.
 */
package com.velvivio.app.utils;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

public class ScrollPrefetcherTest {
  /**
   * Positions passed to prefetch, in call order; the assertions compare its toString, so both the
   * values and their order matter.
   */
  private final List<Integer> prefetched = new ArrayList<>();

  /**
   * The adapter's only real behaviour is recording prefetch requests; its other members return
   * fixed values for a list of ten rows.
   */
  private final ScrollPrefetcher.Prefetchable adapter = new ScrollPrefetcher.Prefetchable() {
    @Override public void prefetch(int position) { prefetched.add(position); }
    @Override public void registerDataSetObserver(DataSetObserver observer) {}
    @Override public void unregisterDataSetObserver(DataSetObserver observer) {}
    @Override public int getCount() { return 10; }
    @Override public Object getItem(int position) { return null; }
    @Override public long getItemId(int position) { return position; }
    @Override public boolean hasStableIds() { return false; }
    @Override public View getView(int position, View convertView, ViewGroup parent) { return null; }
    @Override public int getItemViewType(int position) { return 0; }
    @Override public int getViewTypeCount() { return 1; }
    @Override public boolean isEmpty() { return false; }
  };

  /** The row next to the visible ones is prefetched whenever it exists, at both ends. */
  @Test public void prefetchesTheNeighbouringRows() {
    ScrollPrefetcher prefetcher = new ScrollPrefetcher(adapter);
    // Rows 5 to 8 are visible, so row 9 below and row 4 above are requested, in that order: the
    // row after the range comes first. The list view argument is null, so only the three counts
    // drive the result.
    prefetcher.onScroll(null, 5, 4, 10);
    assertEquals("[9, 4]", prefetched.toString());
    prefetched.clear();
    // Rows 1 to 4 are visible, so row 5 after the range and row 0 before it are requested.
    prefetcher.onScroll(null, 1, 4, 10);
    assertEquals("[5, 0]", prefetched.toString());
    prefetched.clear();
    // All ten rows are visible, so neither row 10 nor row -1 exists and nothing is requested.
    prefetcher.onScroll(null, 0, 10, 10);
    assertEquals("[]", prefetched.toString());
  }
}
