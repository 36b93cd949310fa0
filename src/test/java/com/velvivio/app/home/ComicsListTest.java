/*
 * Drives MainActivity's comics tab against the test feed. start begins the feed and builds the
 * activity, and waitForFeed calls start if needed, then polls until the list has rows and the
 * updating spinner is gone. titles reads every adapter item, while row searches only the child
 * views laid out on screen, so it returns null until the list has drawn the row. The tests cover
 * listing, update marks, favorites mode across recreation, the heart toggle, and opening a comic
 * at its latest episode.
 */
package com.velvivio.app.home;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.velvivio.app.ComicApplication;
import com.velvivio.app.Feed;
import com.velvivio.app.MainActivity;
import com.velvivio.app.R;
import com.velvivio.app.comic.ComicActivity;
import com.velvivio.app.comic.InstructionsActivity;
import com.velvivio.app.database.Comic;
import com.velvivio.app.downloaders.Comics;

import com.squareup.otto.DeadEvent;
import com.squareup.otto.Subscribe;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ComicsListTest {
  /**
   * The controller is kept so tests can pause, destroy or recreate the screen.
   */
  private ActivityController<MainActivity> controller;
  private MainActivity activity;

  private void start() throws Exception {
    Feed.start();
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
  }

  private ListView list() {
    return (ListView) activity.findViewById(R.id.comicsList);
  }

  private View spinner() {
    return activity.getSupportActionBar().getCustomView().findViewById(R.id.updating_spinner);
  }

  private List<String> titles() {
    List<String> titles = new ArrayList<>();
    // The list is looked up on every pass because recreating the screen replaces the view; with no
    // list the result is empty.
    for (int i = 0; list() != null && i < list().getCount(); i++) {
      titles.add(((Comic) list().getItemAtPosition(i)).getTitle());
    }
    return titles;
  }

  /** The row on screen that shows the title. */
  private View row(String title) {
    for (int i = 0; list() != null && i < list().getChildCount(); i++) {
      View row = list().getChildAt(i);
      if (((TextView) row.findViewById(R.id.title)).getText().toString().equals(title)) {
        return row;
      }
    }
    return null;
  }

  private void waitForFeed() throws Exception {
    // Tests that rewrite the feed call start themselves first, and this check reuses that
    // activity.
    if (activity == null) {
      start();
    }
    Feed.waitFor("the feed's comics", () -> list().getCount() > 0 && spinner().getVisibility() == View.GONE);
  }

  /** Job 3: the database's rows (none yet), then the feed's shown comics by title. */
  @Test public void listsTheFeedsShownComicsByTitle() throws Exception {
    waitForFeed();
    assertEquals(2, list().getCount());
    // The two shown comics appear in title order.
    assertEquals("[Ant Farm, Pigeon Post]", titles().toString());

    // Once the screen is gone, its download subscriber no longer hears the bus.
    controller.pause().stop().destroy();
    List<Object> unheard = new ArrayList<>();
    // Otto posts a DeadEvent only when an event has no other subscriber, so one dead event shows
    // that nothing is left listening for the downloading event.
    ComicApplication.getBus().register(new Object() {
      @Subscribe public void onDeadEvent(DeadEvent dead) {
        unheard.add(dead.event);
      }
    });
    ComicApplication.getBus().postComicsDownloading(true);
    assertEquals(1, unheard.size());
  }

  /** Job 3: a comic updated in the last two days is marked until its latest episode is seen. */
  @Test public void marksUpdatesUntilSeen() throws Exception {
    Feed.start();
    String data = new String(Files.readAllBytes(Feed.DATA.toPath()), StandardCharsets.UTF_8);
    // Today's date puts the inserted episode inside the two-day window.
    String today = new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date());
    try {
      // Episode 203 is written before 202, making it Ant Farm's latest, and the screen starts only
      // after the feed has been rewritten so its first download sees 203; the finally block
      // restores the feed.
      Feed.write(data.replace("<episode id=\"202\"", "<episode id=\"203\" n=\"3\" date=\"" + today
          + "\" title=\"Swarm\" w=\"800\" h=\"250\" />\n    <episode id=\"202\""));
      start();
      waitForFeed();
    } finally {
      Feed.write(data);
    }
    Feed.waitFor("the rows", () -> row("Ant Farm") != null);
    assertEquals(View.VISIBLE, row("Ant Farm").findViewById(R.id.updates).getVisibility());
    assertEquals(View.GONE, row("Pigeon Post").findViewById(R.id.updates).getVisibility());

    // Id 2 is Ant Farm, and its latest episode is now the inserted 203.
    Comic antFarm = ComicApplication.getDao().getComicDao().load(2L);
    assertEquals(203L, (long) antFarm.getLatestEpisodeId());
    Comics.markUpdatesAsSeen(antFarm);
    Feed.waitFor("the seen comic", () -> Long.valueOf(203).equals(
        ComicApplication.getDao().getComicDao().load(2L).getLatestSeenEpisodeId()));
    // Coming back to the tab loads the list from the database again.
    activity.findViewById(R.id.show_news).performClick();
    // Idling between the two clicks lets the switch to news finish before the comics tab is shown
    // again.
    shadowOf(Looper.getMainLooper()).idle();
    activity.findViewById(R.id.show_comics).performClick();
    Feed.waitFor("the mark to go", () -> row("Ant Farm") != null
        && row("Ant Farm").findViewById(R.id.updates).getVisibility() == View.GONE);
  }

  /** Job 4: favorites only, kept across a restart of the screen, with its own empty view. */
  @Test public void switchesToFavorites() throws Exception {
    waitForFeed();
    View header = activity.getSupportActionBar().getCustomView();
    // No comic is a favorite yet, so the list is empty and the favorites empty view is shown.
    header.findViewById(R.id.show_favorites).performClick();
    assertEquals(0, list().getCount());
    assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_favorites).getVisibility());

    // After recreation, favorites mode is still in effect; the test waits for the new adapter,
    // then idles so the list is filled before the checks.
    controller.recreate();
    activity = controller.get();
    Feed.waitFor("the reloaded list", () -> list().getAdapter() != null);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(0, list().getCount());
    assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_favorites).getVisibility());

    activity.getSupportActionBar().getCustomView().findViewById(R.id.show_all).performClick();
    Feed.waitFor("all comics", () -> list().getCount() == 2);
  }

  /** Job 5: a long press opens a row; its heart stores the favorite and changes colour. */
  @Test public void heartTogglesTheFavorite() throws Exception {
    waitForFeed();
    View row = row("Pigeon Post");
    // The row counts as open once the heart is attached and the banner's parent has slid left,
    // giving it a negative translationX.
    row.performLongClick();
    Feed.waitFor("the row to open", () -> row.findViewById(R.id.heart).getParent() != null
        && ((View) row.findViewById(R.id.banner).getParent()).getTranslationX() < 0);

    View heart = row.findViewById(R.id.heart);
    heart.performClick();
    // The heart turns red when the comic becomes a favorite, and white when it stops being one.
    assertEquals(0xFFFF0000, ((ColorDrawable) heart.getBackground()).getColor());
    Feed.waitFor("the stored favorite", () -> ComicApplication.getDao().getComicDao().load(1L).isFavorite());

    // In favorites mode an unfavorited row leaves the list once it has closed.
    activity.getSupportActionBar().getCustomView().findViewById(R.id.show_favorites).performClick();
    // Favorites mode now lists only Pigeon Post.
    assertEquals("[Pigeon Post]", titles().toString());
    Feed.waitFor("the favorites' rows", () -> list().getChildCount() == 1 && row("Pigeon Post") != null);
    View favorite = row("Pigeon Post");
    favorite.performLongClick();
    Feed.waitFor("the row to open", () -> ((View) favorite.findViewById(R.id.banner).getParent()).getTranslationX() < 0);
    favorite.findViewById(R.id.heart).performClick();
    assertEquals(0xFFFFFFFF, ((ColorDrawable) favorite.findViewById(R.id.heart).getBackground()).getColor());
    // The list empties only after the row has closed.
    Feed.waitFor("the row to leave", () -> list().getCount() == 0);
    assertFalse(ComicApplication.getDao().getComicDao().load(1L).isFavorite());
  }

  /** Job 6: a tap opens the comic at its latest episode, with the instructions the first time. */
  @Test public void tapOpensTheLatestEpisode() throws Exception {
    waitForFeed();
    row("Ant Farm").performClick();
    Intent comic = shadowOf(activity).getNextStartedActivity();
    assertEquals(ComicActivity.class.getName(), comic.getComponent().getClassName());
    // The episode id travels in a bundle stored under the activity's class name plus
    // ".child_args"; 202 is Ant Farm's latest episode in the unchanged feed.
    Bundle args = comic.getBundleExtra(ComicActivity.class.getName() + ".child_args");
    assertEquals(202L, args.getLong("com.velvivio.app.comic.ComicPagerFragment.episode_id"));

    // The first comic screen starts InstructionsActivity, and running that activity through setup
    // keeps later comic screens from starting it.
    ComicActivity opened = Robolectric.buildActivity(ComicActivity.class, comic).setup().get();
    Intent instructions = shadowOf(opened).getNextStartedActivity();
    assertEquals(InstructionsActivity.class.getName(), instructions.getComponent().getClassName());
    Robolectric.buildActivity(InstructionsActivity.class, instructions).setup();

    row("Ant Farm").performClick();
    Intent again = shadowOf(activity).getNextStartedActivity();
    ComicActivity second = Robolectric.buildActivity(ComicActivity.class, again).setup().get();
    assertNull(shadowOf(second).getNextStartedActivity());
  }
}
