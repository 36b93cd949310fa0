/*
 * Unit tests of AllEpisodes, which holds episodes per year behind one flat index. Years are added
 * empty, and only years given episodes count toward count and get; find reports a position within
 * the years, within the year and in the flat index. The helper dates each episode at id seconds,
 * so a higher id means a later date.
 */
package com.velvivio.app.comic;

import com.velvivio.app.database.Episode;
import com.velvivio.app.database.Year;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AllEpisodesTest {
  private static Episode episode(long id, int year, boolean show) {
    Episode e = new Episode();
    e.setId(id);
    e.setYear(year);
    e.setShow(show);
    e.setDate(new Date(id * 1000));
    return e;
  }

  private static Year year(int year) {
    Year y = new Year();
    y.setYear(year);
    return y;
  }

  @Test public void flatIndexSpansOnlyLoadedYears() {
    AllEpisodes all = new AllEpisodes();
    // Years are given out of order but indexed as 2024, 2025, 2026, so get(0) is episode 1 from
    // 2024 and get(2) is episode 6; find(6) gives year 2, episode 1 and combined 2, because empty
    // 2025 adds nothing.
    all.addMissingYears(Arrays.asList(year(2026), year(2024), year(2025)));
    assertTrue(all.isEmpty());
    assertFalse(all.isLoaded(2025));

    all.setEpisodes(2026, new ArrayList<>(Arrays.asList(episode(5, 2026, true), episode(6, 2026, true))));
    all.setEpisodes(2024, new ArrayList<>(Arrays.asList(episode(1, 2024, true))));
    assertEquals(3, all.count());
    assertFalse(all.isLoaded(2025));
    assertEquals(1, all.get(0).getId());
    assertEquals(6, all.get(2).getId());
    // Position 3 is past the three loaded episodes, so getIfPresent returns null instead of
    // failing.
    assertNull(all.getIfPresent(3));
    AllEpisodes.Index index = all.find(6);
    assertEquals(2, index.year);
    assertEquals(1, index.episode);
    assertEquals(2, index.combined);
  }

  @Test public void replacesInsertsAndRemoves() {
    AllEpisodes all = new AllEpisodes();
    all.setEpisodes(2026, new ArrayList<>(Arrays.asList(episode(5, 2026, true), episode(7, 2026, true))));
    // Episode 6 goes between 5 and 7 by its date, ending up at position 1.
    all.replaceOrInsertEpisode(episode(6, 2026, true));
    assertEquals(6, all.get(1).getId());

    Episode hidden = episode(5, 2026, false);
    // An episode with an existing id replaces the stored object in place, even though this one is
    // not shown.
    all.replaceOrInsertEpisode(hidden);
    assertTrue(all.get(0) == hidden);
    all.remove(0);
    assertEquals(2, all.count());
    assertEquals(6, all.get(0).getId());
  }
}
