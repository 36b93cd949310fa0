/*
 * Checks how Diff sorts two lists into added, removed and changed items, using strings keyed by
 * their first letter.
 */
package com.velvivio.app.downloaders;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DiffTest {
  /** Items pair by key: unmatched old ones are removed, new ones added, pairs that differ changed. */
  @Test public void sortsItemsIntoAddedRemovedAndChanged() {
    // The first function pairs items by key, here the first letter; the second decides whether a
    // pair is unchanged.
    Diff<String> diff = new Diff<>((a, b) -> a.charAt(0) == b.charAt(0), String::equals);
    // a1 has no new partner and is removed; b1 pairs with an equal b1 and is left out; c1 pairs
    // with c3 and counts as changed; c2 finds c3 already taken and is removed; d1 is added.
    diff.populate(Arrays.asList("a1", "b1", "c1", "c2"), Arrays.asList("b1", "c3", "d1"));
    assertEquals(Arrays.asList("d1"), diff.getAdded());
    assertEquals(Arrays.asList("a1", "c2"), diff.getRemoved());
    assertEquals(1, diff.getChanged().size());
    assertEquals("c1", diff.getChanged().get(0).first);
    assertEquals("c3", diff.getChanged().get(0).second);

    // Equal one-item lists leave all three lists empty.
    Diff<String> same = new Diff<>(String::equals, String::equals);
    same.populate(Arrays.asList("a"), Arrays.asList("a"));
    assertTrue(same.isEmpty());
  }
}
