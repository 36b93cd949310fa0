/*
 * Compares an old list with a new one: Finder decides which two items are the same entity and
 * Equality whether such a pair differs. populate fills the added, removed and changed lists, and
 * an instance is meant to be filled once.
 */
package com.velvivio.app.downloaders;

import android.util.Pair;

import com.velvivio.app.utils.Utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Diff<Type> {
  public interface Finder<Type> {
    boolean find(Type a, Type b);
  }
  public interface Equality<Type> {
    boolean equals(Type a, Type b);
  }

  private final Finder<Type> finder;
  private final Equality<Type> detector;

  private final List<Type> added = new ArrayList<>();
  private final List<Type> removed = new ArrayList<>();
  private final List<Pair<Type, Type>> changed = new ArrayList<>();

  public Diff(final Finder<Type> finder, final Equality<Type> detector) {
    this.finder = finder;
    this.detector = detector;
  }

  public void populate(List<Type> left, List<Type> right) {
    Utils.ASSERT(isEmpty(), "Must not have populated already");

    // A copy, so matched items can be taken out without touching the caller's list; whatever stays
    // unmatched is the added set.
    final List<Type> rightCopy = new ArrayList<>(right);

    for (Type l : left) {
      Type found = null;
      Iterator<Type> i = rightCopy.iterator();
      while (i.hasNext()) {
        Type r = i.next();
        // The first match wins and is removed, so each right item pairs with at most one left
        // item; a second left item with the same id is matched to a later duplicate or counted as
        // removed.
        if (finder.find(l, r)) {
          found = r;
          i.remove();
          break;
        }
      }

      if (found == null) {
        removed.add(l);
      } else {
        if (!detector.equals(l, found)) {
          // Stored as (old, new), which the callers rely on to copy local fields from first to
          // second.
          changed.add(new Pair<>(l, found));
        }
      }
    }

    for (Type r : rightCopy) {
      added.add(r);
    }
  }

  public List<Type> getAdded() {
    return added;
  }

  public List<Type> getRemoved() {
    return removed;
  }

  public List<Pair<Type, Type>> getChanged() {
    return changed;
  }

  public boolean isEmpty() {
    return this.added.isEmpty() && this.removed.isEmpty() && this.changed.isEmpty();
  }
}
