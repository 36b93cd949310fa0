/*
 * Passes hand-built lists to each cache's updateDatabase (comics, episodes, years and products)
 * and checks which rows are added, dropped or updated across two updates. The @Before step takes
 * each refresher's static instance off the bus through reflection. Results are polled with
 * Feed.waitFor because the writes complete in the background.
 */
package com.velvivio.app.downloaders;

import com.velvivio.app.ComicApplication;
import com.velvivio.app.Feed;
import com.velvivio.app.database.Comic;
import com.velvivio.app.database.ComicDao;
import com.velvivio.app.database.Episode;
import com.velvivio.app.database.Product;
import com.velvivio.app.database.Year;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UpdateDatabaseTest {
  /**
   * Milliseconds in a day; an age of 5 * DAY puts a comic's latest episode outside the two-day
   * window.
   */
  private static final long DAY = 24 * 3600 * 1000L;

  /** Each update posts a loaded event; the refreshers would answer it with the feed's data. */
  @Before public void withoutRefreshers() throws Exception {
    for (Class<?> refresher : new Class<?>[] {ComicsRefresher.class, EpisodesRefresher.class,
        YearsRefresher.class, ProductsRefresher.class}) {
      // The private static field "instance" is read with get(null); if the field is renamed,
      // getDeclaredField throws NoSuchFieldException and every test fails in setup.
      Field instance = refresher.getDeclaredField("instance");
      instance.setAccessible(true);
      ComicApplication.getBus().unregister(instance.get(null));
    }
  }

  /**
   * age is subtracted from the current time to date the comic's latest episode.
   */
  private static Comic comic(long id, String title, long latest, long age) {
    Comic c = new Comic();
    c.setId(id);
    c.setTitle(title);
    c.setShow(true);
    c.setLatestEpisodeId(latest);
    c.setLatestEpisodeDate(new Date(System.currentTimeMillis() - age));
    return c;
  }

  @Test public void comicsKeepFavoriteAndSeenAcrossChanges() {
    ComicDao dao = ComicApplication.getDao().getComicDao();
    // On this first sync, comic 1 (five days old) starts as seen at episode 10, while comic 2 (age
    // 0) starts unseen.
    Comics.cache().updateDatabase(Arrays.asList(comic(1, "Old", 10, 5 * DAY), comic(2, "New", 20, 0),
        comic(3, "Gone", 30, 5 * DAY)));
    Feed.waitFor("the first sync", () -> dao.loadAll().size() == 3);
    // On the first sync, comics not updated for two days start out seen.
    assertEquals(10L, (long) dao.load(1L).getLatestSeenEpisodeId());
    assertNull(dao.load(2L).getLatestSeenEpisodeId());

    Comics.markComicAsFavorite(dao.load(1L), true);
    Feed.waitFor("the favorite", () -> dao.load(1L).isFavorite());
    // Comic 3 is missing from this list, so it is deleted, and comic 4 is added. Comic 1 gets the
    // new latest episode 11 but keeps its favorite flag and its seen id of 10.
    Comics.cache().updateDatabase(Arrays.asList(comic(1, "Old", 11, 0), comic(2, "Renamed", 20, 0),
        comic(4, "Added", 40, 5 * DAY)));
    Feed.waitFor("the second sync", () -> dao.load(4L) != null);
    assertEquals(3, dao.loadAll().size());
    assertNull(dao.load(3L));
    Comic changed = dao.load(1L);
    assertEquals(11L, (long) changed.getLatestEpisodeId());
    assertTrue(changed.isFavorite());
    assertEquals(10L, (long) changed.getLatestSeenEpisodeId());
    assertEquals("Renamed", dao.load(2L).getTitle());
    // Only the first sync marks old comics as seen.
    assertNull(dao.load(4L).getLatestSeenEpisodeId());
  }

  /**
   * Every episode belongs to comic 9 and year 1999, so all of them fall under Episodes.cache(9,
   * 1999).
   */
  private static Episode episode(long id, String title) {
    Episode e = new Episode();
    e.setId(id);
    e.setComicId(9);
    e.setYear(1999);
    e.setTitle(title);
    e.setShow(true);
    return e;
  }

  @Test public void episodesKeepTheirReadDate() {
    Episodes episodes = Episodes.cache(9, 1999);
    episodes.updateDatabase(Arrays.asList(episode(1, "One"), episode(2, "Two")));
    Feed.waitFor("the episodes", () -> episodes.getDatabaseEpisodes().size() == 2);
    // A mock tracker is installed before markAsRead runs.
    ComicApplication.gTracker = org.mockito.Mockito.mock(com.google.android.gms.analytics.Tracker.class);
    Episodes.markAsRead(ComicApplication.getDao().getEpisodeDao().load(1L));
    Feed.waitFor("the read date", () -> ComicApplication.getDao().getEpisodeDao().load(1L).getRead() != null);

    // Episode 1 is retitled but keeps its read date, episode 2 is dropped, and episode 3 is added.
    episodes.updateDatabase(Arrays.asList(episode(1, "One, again"), episode(3, "Three")));
    Feed.waitFor("the update", () -> ComicApplication.getDao().getEpisodeDao().load(3L) != null);
    Episode changed = ComicApplication.getDao().getEpisodeDao().load(1L);
    assertEquals("One, again", changed.getTitle());
    assertNotNull(changed.getRead());
    assertNull(ComicApplication.getDao().getEpisodeDao().load(2L));
  }

  private static Year year(long comicId, int year, int count) {
    Year y = new Year();
    y.setComicId(comicId);
    y.setYear(year);
    y.setCount(count);
    return y;
  }

  @Test public void yearsMatchByComicAndYear() {
    Years years = Years.cache(9);
    years.updateDatabase(Arrays.asList(year(9, 2025, 2), year(9, 2026, 3)));
    Feed.waitFor("the years", () -> years.getDatabaseYears().size() == 2);
    // The 2026 row's database id is kept so the update can be checked as in place.
    long id2026 = years.getDatabaseYears().get(1).getId();

    // Rows match by comic and year: 2026 is updated to a count of 4 under the same id, 2025 is
    // deleted, and 2027 is added after it.
    years.updateDatabase(Arrays.asList(year(9, 2026, 4), year(9, 2027, 1)));
    Feed.waitFor("the update", () -> years.getDatabaseYears().size() == 2
        && years.getDatabaseYears().get(1).getYear() == 2027);
    Year changed = years.getDatabaseYears().get(0);
    assertEquals(2026, changed.getYear());
    assertEquals(4, changed.getCount());
    assertEquals(id2026, (long) changed.getId());
    // Comic 8 got no rows, so each cache holds only its own comic's years.
    assertTrue(Years.cache(8).getDatabaseYears().isEmpty());
  }

  private static Product product(long id, String title) {
    Product p = new Product();
    p.setId(id);
    p.setComicId(1);
    p.setTitle(title);
    return p;
  }

  /**
   * Products match by id: 1 is removed, 2 takes the new title and 3 is added.
   */
  @Test public void productsFollowTheFeed() {
    Products.cache().updateDatabase(Arrays.asList(product(1, "Mug"), product(2, "Book")));
    Feed.waitFor("the products", () -> ComicApplication.getDao().getProductDao().loadAll().size() == 2);
    Products.cache().updateDatabase(Arrays.asList(product(2, "Book, signed"), product(3, "Poster")));
    Feed.waitFor("the update", () -> ComicApplication.getDao().getProductDao().load(3L) != null);
    assertNull(ComicApplication.getDao().getProductDao().load(1L));
    assertEquals("Book, signed", ComicApplication.getDao().getProductDao().load(2L).getTitle());
  }
}
