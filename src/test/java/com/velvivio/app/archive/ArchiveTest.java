/*
 * Robolectric tests of the archive screens, on data served by the feed server. Before each test
 * the comics are loaded into the database; each test then starts ArchiveActivity or
 * ArchiveYearActivity with an intent for comic 1 and checks its list once Feed.waitFor sees the
 * asynchronous loads finish. Clicks are checked through the next intent the shadow activity
 * records, without the target being launched. The texts helper reads only the rows that are laid
 * out, so a row must be on screen to count.
 */
package com.velvivio.app.archive;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.velvivio.app.ComicApplication;
import com.velvivio.app.Feed;
import com.velvivio.app.HomeFragment;
import com.velvivio.app.MainActivity;
import com.velvivio.app.R;
import com.velvivio.app.comic.ComicActivity;
import com.velvivio.app.database.Comic;
import com.velvivio.app.downloaders.Comics;
import com.velvivio.app.downloaders.Episodes;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ArchiveTest {

  @Before public void loadComics() throws Exception {
    Feed.start();
    // The comics list is where an archive is opened from; it fills the database from the feed.
    Comics.cache().load();
    // Waits on the stored rows themselves, which is when the load has written its results for the
    // archive screens to read.
    Feed.waitFor("the comics", () -> ComicApplication.getDao().getComicDao().loadAll().size() == 2);
  }

  private static List<String> texts(ListView list, int id) {
    List<String> texts = new ArrayList<>();
    for (int i = 0; i < list.getChildCount(); i++) {
      TextView text = (TextView) list.getChildAt(i).findViewById(id);
      // Rows lacking the view are skipped, so the result holds only the rows that carry that text.
      if (text != null) {
        texts.add(text.getText().toString());
      }
    }
    return texts;
  }

  /** Job 10: the comic's header, its years newest first with counts, and the footer's links. */
  @Test public void archiveShowsTheComicAndItsYears() {
    Intent intent = ArchiveActivity.newIntent(ComicApplication.get(), 1, "Pigeon Post");
    ArchiveActivity activity = Robolectric.buildActivity(ArchiveActivity.class, intent).setup().get();
    assertEquals("Pigeon Post", activity.getSupportActionBar().getTitle());
    ListView list = (ListView) activity.findViewById(R.id.list);
    // Four adapter positions and at least three laid-out rows are needed so that position 2,
    // clicked below, exists as a child; waiting for the banner drawable also means the image load
    // is done before the header is checked.
    Feed.waitFor("the years", () -> list.getAdapter().getCount() == 4 && list.getChildCount() >= 3
        && ((ImageView) activity.findViewById(R.id.banner)).getDrawable() != null);

    View comic = activity.findViewById(R.id.comic);
    assertEquals("Pigeon Post", ((TextView) comic.findViewById(R.id.title)).getText().toString());
    View latest = activity.findViewById(R.id.latest_episode_and_author);
    assertEquals("by Mara Quill", ((TextView) latest.findViewById(R.id.author)).getText().toString());
    assertEquals("Special Delivery", ((TextView) latest.findViewById(R.id.title)).getText().toString());
    // Only the weekday prefix is checked, so the rest of the date's format does not affect the
    // test.
    assertTrue(((TextView) latest.findViewById(R.id.date)).getText().toString().startsWith("Mon "));
    assertEquals("[2026, 2025]", texts(list, R.id.year).toString());
    assertEquals("[(2 episodes), (2 episodes)]", texts(list, R.id.episode_count).toString());

    // Position 2 is a year row, and clicking it has to start ArchiveYearActivity.
    list.performItemClick(list.getChildAt(2), 2, list.getItemIdAtPosition(2));
    Intent year = shadowOf(activity).getNextStartedActivity();
    assertEquals(ArchiveYearActivity.class.getName(), year.getComponent().getClassName());

    latest.findViewById(R.id.latest_episode).performClick();
    Intent read = shadowOf(activity).getNextStartedActivity();
    assertEquals(ComicActivity.class.getName(), read.getComponent().getClassName());

    // Scrolling to the last position lays out the footer; its website and store views are looked
    // up only after the wait sees them.
    list.setSelection(list.getCount() - 1);
    Feed.waitFor("the footer", () -> activity.findViewById(R.id.website) != null);
    activity.findViewById(R.id.website).performClick();
    assertEquals(Uri.parse("https://www.pigeon-post.example/"), shadowOf(activity).getNextStartedActivity().getData());
    activity.findViewById(R.id.store).performClick();
    Intent store = shadowOf(activity).getNextStartedActivity();
    assertEquals(MainActivity.class.getName(), store.getComponent().getClassName());
    // The store link reopens MainActivity and asks for the store tab through the extra.
    assertEquals("store", store.getStringExtra(HomeFragment.EXTRA_SHOW_TAB));
  }

  /** Job 11: the year's shown episodes newest first, read ones greyed, each opening the reader. */
  @Test public void yearListsItsShownEpisodes() throws Exception {
    // The database receives three 2026 episodes for comic 1, while the year screen below lists two
    // of them, the ones it shows.
    Episodes.cache(1, 2026).load();
    Feed.waitFor("the episodes", () -> ComicApplication.getDao().getEpisodeDao()
        ._queryYear_EpisodeList(2026, 1).size() == 3);
    // The wait makes sure the read mark is stored before the screen is built, so the screen reads
    // episode 103 as read.
    Episodes.markAsRead(ComicApplication.getDao().getEpisodeDao().load(103L));
    Feed.waitFor("the read episode", () -> ComicApplication.getDao().getEpisodeDao().load(103L).getRead() != null);

    Intent intent = ArchiveYearActivity.newIntent(ComicApplication.get(), 1, "Pigeon Post", 2026);
    ArchiveYearActivity activity = Robolectric.buildActivity(ArchiveYearActivity.class, intent).setup().get();
    assertEquals("2026 - Pigeon Post", activity.getSupportActionBar().getTitle());
    ListView list = (ListView) activity.findViewById(R.id.list);
    Feed.waitFor("the episodes", () -> list.getChildCount() == 2);

    assertEquals("[Special Delivery, Lost Letter]", texts(list, R.id.title).toString());
    assertEquals("[5, 3]", texts(list, R.id.episode_number).toString());
    // Month sections for fast scroll, newest first.
    SectionIndexer months = (SectionIndexer) list.getAdapter();
    // Sections are month names, newest first; position 1 (Lost Letter) is the first row of section
    // 1, Jan, so both lookups give 1.
    assertEquals("[Feb, Jan]", Arrays.toString(months.getSections()));
    assertEquals(1, months.getPositionForSection(1));
    assertEquals(1, months.getSectionForPosition(1));
    int read = activity.getResources().getColor(R.color.archive_comic_read);
    int unread = activity.getResources().getColor(R.color.archive_comic_unread);
    // Row 0 takes the unread colour and row 1 the read one, which matches episode 103 being Lost
    // Letter, as the click on position 1 confirms.
    assertEquals(unread, ((TextView) list.getChildAt(0).findViewById(R.id.title)).getCurrentTextColor());
    assertEquals(read, ((TextView) list.getChildAt(1).findViewById(R.id.title)).getCurrentTextColor());

    list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
    Intent open = shadowOf(activity).getNextStartedActivity();
    // The reader gets its arguments as a nested bundle under ComicActivity's child_args key, with
    // the episode id keyed by the pager fragment's class name.
    Bundle args = open.getBundleExtra(ComicActivity.class.getName() + ".child_args");
    assertEquals(103L, args.getLong("com.velvivio.app.comic.ComicPagerFragment.episode_id"));
  }
}
