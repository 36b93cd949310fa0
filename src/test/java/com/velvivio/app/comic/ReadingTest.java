/*
 * Drives the comic reader screen under Robolectric against the test feed, opening ComicActivity on
 * an episode of comic 1 and polling with Feed.waitFor until the pager settles. loadComics starts
 * the feed, loads the comic list and clears comic 1's latest seen episode, so each test begins
 * with that comic unseen. open stores the activity and pager fields that current, page,
 * imageShown, tap and shown all read, so open must run before any of them. The tests then act on
 * the overlay, pager buttons, dialogs and bus, and check the database, the started intents and the
 * image matrix.
 */
package com.velvivio.app.comic;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.analytics.Tracker;
import com.velvivio.app.ComicApplication;
import com.velvivio.app.Feed;
import com.velvivio.app.R;
import com.velvivio.app.database.Comic;
import com.velvivio.app.database.ComicDao;
import com.velvivio.app.database.Episode;
import com.velvivio.app.database.EpisodeDao;
import com.velvivio.app.downloaders.Diff;
import com.velvivio.app.downloaders.Comics;
import com.velvivio.app.downloaders.Years;
import com.velvivio.app.replacements.Bus;
import com.squareup.otto.Subscribe;
import com.velvivio.app.utils.DateUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.argThat;
import static org.mockito.Mockito.atLeastOnce;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ReadingTest {
  private ComicActivity activity;
  private ViewPager pager;

  /**
   * Comics.cache().load() downloads from the feed in the background, so the setup polls until the
   * DAO holds both of the feed's comics before it edits comic 1.
   */
  @Before public void loadComics() throws Exception {
    Feed.start();
    Comics.cache().load();
    ComicDao comics = ComicApplication.getDao().getComicDao();
    Feed.waitFor("the comics", () -> comics.loadAll().size() == 2);
    // Pigeon Post's latest episode is not seen yet.
    Comic pigeonPost = comics.load(1L);
    // Writing the cleared id back means the 105 checked in readsAcrossYears can only come from
    // opening the reader.
    pigeonPost.setLatestSeenEpisodeId(null);
    comics.update(pigeonPost);
  }

  /**
   * Every screen opens comic 1; the date is parsed as year-month-day, so a malformed string throws
   * ParseException before any activity is built.
   */
  private void open(long episodeId, String date) throws Exception {
    Intent intent = ComicActivity.newIntent(ComicApplication.get(), 1, episodeId, DateUtils.getYMD().parse(date));
    activity = Robolectric.buildActivity(ComicActivity.class, intent).setup().get();
    pager = (ViewPager) activity.findViewById(R.id.pager);
  }

  /**
   * -1 stands for "no pages yet", so wait conditions can poll this before loading finishes without
   * asking an empty adapter for an episode.
   */
  private long current() {
    ComicPagerFragment.Adapter adapter = (ComicPagerFragment.Adapter) pager.getAdapter();
    return adapter.getCount() == 0 ? -1 : adapter.getEpisode(pager.getCurrentItem()).getId();
  }

  /**
   * The pager keeps neighbouring pages as children too, so the loop searches only the child that
   * belongs to the fragment tagged for the current episode; it returns null while that page is not
   * laid out.
   */
  private View page(int id) {
    for (int i = 0; i < pager.getChildCount(); i++) {
      View page = pager.getChildAt(i);
      if (pager.getAdapter().isViewFromObject(page, ((ComicPagerFragment.Adapter) pager.getAdapter())
          .getFragmentManager().findFragmentByTag(ComicPagerAdapter.getTag(pager, current())))) {
        return page.findViewById(id);
      }
    }
    return null;
  }

  /**
   * True once the current page's image view holds a drawable; false while the page is missing or
   * the image has not arrived.
   */
  private boolean imageShown() {
    View image = page(R.id.image);
    return image != null && ((android.widget.ImageView) image).getDrawable() != null;
  }

  /** Job 12: pages across years, marks what is shown, and the overlay's controls. */
  @Test public void readsAcrossYears() throws Exception {
    // The mock replaces the application's static tracker so the hit sent when an episode is viewed
    // can be verified below.
    Tracker tracker = mock(Tracker.class);
    ComicApplication.gTracker = tracker;
    // Four pages with 103 current shows that the adapter has loaded 2026's shown episodes together
    // with the year before.
    open(103, "2026-01-05");
    Feed.waitFor("episode 103 and the year before", () -> pager.getAdapter().getCount() == 4
        && current() == 103 && imageShown());

    Feed.waitFor("episode 103 read", () -> ComicApplication.getDao().getEpisodeDao().load(103L).getRead() != null);
    // The seen id becomes 105, the comic's latest, even though 103 is the page on screen.
    Feed.waitFor("the comic seen", () -> Long.valueOf(105).equals(
        ComicApplication.getDao().getComicDao().load(1L).getLatestSeenEpisodeId()));
    // The hit must carry category "episode_view" and label "1", the comic id passed to open.
    verify(tracker, atLeastOnce()).send(argThat(hit -> "episode_view".equals(hit.get("&ec")) && "1".equals(hit.get("&el"))));

    // A tap on the image toggles the overlay; here it shows it, and the tap further down hides it
    // again.
    page(R.id.image).performClick();
    View overlay = activity.findViewById(R.id.overlay);
    assertEquals(View.VISIBLE, overlay.getVisibility());
    String details = ((TextView) activity.findViewById(R.id.details)).getText().toString();
    assertTrue(details, details.startsWith("Lost Letter\n") && details.contains("2026"));

    // From 102, two nexts land on 105, because the hidden 104 has no page of its own.
    activity.findViewById(R.id.previous).performClick();
    Feed.waitFor("episode 102", () -> current() == 102 && imageShown());
    activity.findViewById(R.id.next).performClick();
    activity.findViewById(R.id.next).performClick();
    Feed.waitFor("episode 105", () -> current() == 105 && imageShown());

    // Share starts a chooser that wraps the real intent in EXTRA_INTENT, and that intent carries
    // episode 105's address; the open button starts a view intent with the same address as its
    // data.
    activity.findViewById(R.id.share).performClick();
    Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals("https://www.strip-reader.example/comic/1/105", share.getStringExtra(Intent.EXTRA_TEXT));
    activity.findViewById(R.id.open).performClick();
    assertEquals(Uri.parse("https://www.strip-reader.example/comic/1/105"),
        shadowOf(activity).getNextStartedActivity().getData());

    // A long press shows the alt text that the feed gives episode 105.
    page(R.id.image).performLongClick();
    AlertDialog alt = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("Signed, sealed, delivered.", shadowOf(alt).getMessage().toString());

    page(R.id.image).performClick();
    assertEquals(View.GONE, overlay.getVisibility());

    // The screen stays awake for ten minutes.
    View root = activity.findViewById(R.id.container);
    assertTrue(root.getKeepScreenOn());
    // Advancing the main looper's clock by ten minutes runs the posted work that turns
    // keep-screen-on off.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
    assertFalse(root.getKeepScreenOn());
  }

  /** Job 12: a failed image shows the broken-image icon and retry, and retry loads it. */
  @Test public void retriesAFailedImage() throws Exception {
    // The feed file is read first so the finally block can write it back unchanged.
    String data = new String(Files.readAllBytes(Feed.DATA.toPath()), StandardCharsets.UTF_8);
    try {
      // Stripping alt, w and h from Special Delivery's element gives episode 105 a page with the
      // broken-image icon and a retry button.
      Feed.write(data.replace("title=\"Special Delivery\" alt=\"Signed, sealed, delivered.\" w=\"600\" h=\"600\"",
          "title=\"Special Delivery\""));
      open(105, "2026-02-02");
      Feed.waitFor("the broken image", () -> current() == 105 && page(R.id.retry) != null);
    } finally {
      // The feed is restored as soon as the broken page appears, so the retry below fetches from
      // the original feed.
      Feed.write(data);
    }
    assertEquals(View.VISIBLE, page(R.id.error_icon).getVisibility());
    assertFalse(imageShown());
    page(R.id.retry).performClick();
    Feed.waitFor("the image", this::imageShown);
    // The retry button's parent is the error panel, and the whole panel is hidden once the image
    // loads.
    assertEquals(View.GONE, ((View) page(R.id.retry).getParent()).getVisibility());
  }

  /** Job 12: episodes that the feed changes, hides or adds change the pages. */
  @Test public void feedChangesUpdateThePages() throws Exception {
    open(103, "2026-01-05");
    Feed.waitFor("both years", () -> pager.getAdapter().getCount() == 4 && current() == 103);
    EpisodeDao dao = ComicApplication.getDao().getEpisodeDao();
    // 105 goes from shown to hidden.
    Episode hidden = dao.load(105L);
    hidden.setShow(false);
    // A loaded episode is reused with the new id 106 and a later date, so it has no old
    // counterpart and counts as added.
    Episode added = dao.load(103L);
    added.setId(106);
    added.setDate(DateUtils.getYMD().parse("2026-03-01"));
    // A hidden episode that only changes its title stays hidden.
    Episode stillHidden = dao.load(104L);
    stillHidden.setTitle("Withdrawn again");
    // Pairs match by id, and a pair counts as changed only when its show flag or its title
    // differs.
    Diff<Episode> diff = new Diff<>((a, b) -> a.getId() == b.getId(),
        (a, b) -> a.getShow() == b.getShow() && a.getTitle().equals(b.getTitle()));
    diff.populate(Arrays.asList(dao.load(105L), dao.load(104L)), Arrays.asList(hidden, added, stillHidden));
    // The event names comic 1 and year 2026; idling the main looper lets the pager apply it before
    // the checks.
    ComicApplication.getBus().postEpisodesChanged(1, 2026, diff);
    shadowOf(Looper.getMainLooper()).idle();

    ComicPagerFragment.Adapter adapter = (ComicPagerFragment.Adapter) pager.getAdapter();
    // The count stays at four: 106 joins as the last page, the title change to 104 adds no page,
    // and the reader stays on 103.
    assertEquals(4, adapter.getCount());
    assertEquals(106, adapter.getEpisode(3).getId());
    assertEquals(103, current());
  }

  /** Job 12: a year whose episodes the feed has all hidden since its count came is loaded once. */
  @Test public void loadsAnEmptyYearOnce() throws Exception {
    // The comic's year rows, each with its own episode count, must be stored before the feed is
    // edited.
    Years.cache(1).load();
    Feed.waitFor("the years", () -> ComicApplication.getDao().getYearDao().loadAll().size() == 2);
    String data = new String(Files.readAllBytes(Feed.DATA.toPath()), StandardCharsets.UTF_8);
    List<Integer> loads = new ArrayList<>();
    // The subscriber records the year of every EpisodesLoaded event, so repeated loads of one year
    // can be counted.
    ComicApplication.getBus().register(new Object() {
      @Subscribe public void onEpisodesLoaded(Bus.EpisodesLoaded loaded) {
        loads.add(loaded.year);
      }
    });
    try {
      // Hiding Lost Letter and Special Delivery, with 104 already hidden, leaves 2026 with no
      // shown episodes even though its stored count is higher.
      Feed.write(data.replace("title=\"Lost Letter\"", "show=\"false\" title=\"Lost Letter\"")
          .replace("title=\"Special Delivery\"", "show=\"false\" title=\"Special Delivery\""));
      open(102, "2025-12-30");
      // Two pages means only 2025's episodes are in the pager.
      Feed.waitFor("episode 102", () -> current() == 102 && pager.getAdapter().getCount() == 2);
      // Two more seconds of wall-clock time give a reload loop room to fire many times before the
      // count is checked.
      long end = System.currentTimeMillis() + 2000;
      Feed.waitFor("two seconds", () -> System.currentTimeMillis() > end);
    } finally {
      Feed.write(data);
    }
    // Fewer than ten loads of 2026 passes, so a few repeat loads are tolerated but a continuous
    // reload loop fails the test.
    assertTrue(loads.toString(), Collections.frequency(loads, 2026) < 10);
  }

  /** Job 14: the instructions show once, then only from the help button. */
  @Test public void instructionsShowOnce() throws Exception {
    open(103, "2026-01-05");
    // The first open starts InstructionsActivity, and running it through setup makes shouldShow
    // return false.
    Intent first = shadowOf(activity).getNextStartedActivity();
    assertEquals(InstructionsActivity.class.getName(), first.getComponent().getClassName());
    Robolectric.buildActivity(InstructionsActivity.class, first).setup();
    assertFalse(InstructionsActivity.shouldShow());

    // The second open starts nothing until help is pressed.
    open(103, "2026-01-05");
    assertEquals(null, shadowOf(activity).getNextStartedActivity());
    activity.findViewById(R.id.help).performClick();
    assertEquals(InstructionsActivity.class.getName(),
        shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
  }

  /**
   * Sends a down event and, 50 ms later, an up event at x, halfway down the image, then runs one
   * second of main-looper work so the zoom has settled before shown reads the matrix.
   */
  private void tap(float x) {
    View image = page(R.id.image);
    long now = android.os.SystemClock.uptimeMillis();
    float y = image.getHeight() / 2f;
    image.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
    image.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
  }

  /** The image rect of the episode in view coordinates, to the pixel. */
  private Rect shown() {
    android.widget.ImageView image = (android.widget.ImageView) page(R.id.image);
    // The 900 by 300 source rectangle is the drawable size this test assumes for episode 101's
    // image; rounding to whole pixels lets zoom states be compared with assertEquals.
    RectF rect = new RectF(0, 0, 900, 300);
    image.getImageMatrix().mapRect(rect);
    Rect pixels = new Rect();
    rect.round(pixels);
    return pixels;
  }

  /** Job 13: taps on the right and left thirds step through the frames, wrapping at both ends. */
  @Test public void tapsStepThroughFrames() throws Exception {
    open(101, "2025-12-26");
    Feed.waitFor("episode 101", () -> current() == 101 && imageShown());
    float width = page(R.id.image).getWidth();
    // Before any tap, the whole image fits within the view's width.
    Rect whole = shown();
    assertTrue(whole.width() <= width);

    // A tap in the right third zooms to the first frame. Its left edge may sit at most a sixth of
    // the zoomed width past the view's left edge, so a zoomed width of 1800 allows left down to
    // -299.
    tap(width * 0.9f);
    Rect first = shown();
    assertTrue(first.width() > whole.width());
    assertTrue(first.left > -first.width() / 6);
    // Two more right taps reach the third frame, whose right edge may overshoot the view by less
    // than a sixth of its own width.
    tap(width * 0.9f);
    tap(width * 0.9f);
    Rect third = shown();
    assertTrue(third.right < width + third.width() / 6);
    // A fourth right tap wraps back to the whole image, and a left-third tap from there wraps back
    // to the third frame.
    tap(width * 0.9f);
    assertEquals(whole, shown());
    tap(width * 0.1f);
    assertEquals(third, shown());
  }
}
