/*
 * Checks the comics list adapter's first-letter sections, their position lookups and the
 * favorites-only filter, including when observers can read the rebuilt sections.
 */
package com.velvivio.app.home;

import android.database.DataSetObserver;

import com.velvivio.app.database.Comic;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ComicsListAdapterTest {
  /**
   * The favorite flag is a Boolean, and null marks a comic that is not a favorite.
   */
  private static Comic comic(long id, String title, Boolean favorite) {
    Comic c = new Comic();
    c.setId(id);
    c.setTitle(title);
    c.setFavorite(favorite);
    return c;
  }

  @Test public void sectionsByFirstLetterAndFavoritesFilter() {
    ComicsListAdapter adapter = new ComicsListAdapter(RuntimeEnvironment.getApplication());
    List<Comic> comics = new ArrayList<>(Arrays.asList(comic(1, "Abc", null), comic(2, "Axe", true),
        comic(3, "Bo", null), comic(4, "Cat", true)));
    // Abc and Axe form section A at positions 0 and 1, Bo forms B at position 2, and Cat forms C
    // at position 3, so section 1 starts at 2 and position 3 falls in section 2.
    adapter.updateContents(comics);
    assertEquals("[A, B, C]", Arrays.toString(adapter.getSections()));
    assertEquals(2, adapter.getPositionForSection(1));
    assertEquals(0, adapter.getSectionForPosition(1));
    assertEquals(2, adapter.getSectionForPosition(3));

    // The fast scroller reads the sections as soon as it hears of a change.
    List<String> heard = new ArrayList<>();
    // The observer reads the sections during onChanged, so it sees them only if they are rebuilt
    // before observers are notified.
    adapter.registerDataSetObserver(new DataSetObserver() {
      @Override public void onChanged() {
        heard.add(Arrays.toString(adapter.getSections()));
      }
    });
    adapter.showAll(false);
    // One entry, [A, C], shows a single notification sent after the sections were rebuilt.
    assertEquals("[[A, C]]", heard.toString());
    assertEquals(2, adapter.getCount());
    // Only Axe and Cat remain, so position 1 is Cat (id 4), now in section 1.
    assertEquals(4, adapter.getItemId(1));
    assertEquals("[A, C]", Arrays.toString(adapter.getSections()));
    assertEquals(1, adapter.getSectionForPosition(1));
  }
}
