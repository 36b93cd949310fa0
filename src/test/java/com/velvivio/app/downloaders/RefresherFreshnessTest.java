/*
 * Counts bus events during comic loads to show that a second load within the feed's max-age reads
 * from the database and starts no download.
 */
package com.velvivio.app.downloaders;

import com.squareup.otto.Subscribe;
import com.velvivio.app.ComicApplication;
import com.velvivio.app.Feed;
import com.velvivio.app.replacements.Bus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class RefresherFreshnessTest {
  /**
   * Counters fed by the bus: started and ended follow the downloading flag, and loaded counts
   * ComicsLoaded events.
   */
  public static class Downloads {
    int started;
    int ended;
    int loaded;

    @Subscribe public void onComicsLoaded(Bus.ComicsLoaded event) {
      loaded++;
    }

    @Subscribe public void onComicsDownloading(Bus.ComicsDownloading event) {
      if (event.isCurrentlyDownloading) {
        started++;
      } else {
        ended++;
      }
    }
  }

  /** A load within the feed's max-age uses the stored comics and asks the feed nothing. */
  @Test public void freshFeedIsNotDownloadedAgain() throws Exception {
    Feed.start();
    Downloads downloads = new Downloads();
    ComicApplication.getBus().register(downloads);
    Comics.cache().load();
    // The first load downloads once and stores both comics.
    Feed.waitFor("the download", () -> downloads.ended == 1
        && ComicApplication.getDao().getComicDao().loadAll().size() == 2);
    assertEquals(1, downloads.started);

    // Another loaded event arrives, but started stays at one, so the second load used the stored
    // comics.
    int loaded = downloads.loaded;
    Comics.cache().load();
    Feed.waitFor("the second load", () -> downloads.loaded == loaded + 1);
    assertEquals(1, downloads.started);
  }
}
