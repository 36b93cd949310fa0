package com.velvivio.app.comic;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.analytics.Tracker;
import com.velvivio.app.ComicApplication;
import com.velvivio.app.Feed;
import com.velvivio.app.R;
import com.velvivio.app.database.Comic;
import com.velvivio.app.database.ComicDao;
import com.velvivio.app.downloaders.Comics;
import com.velvivio.app.utils.DateUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.argThat;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ReadingTest {
  private ComicActivity activity;
  private ViewPager pager;

  @Before public void loadComics() throws Exception {
    Feed.start();
    Comics.cache().load();
    ComicDao comics = ComicApplication.getDao().getComicDao();
    Feed.waitFor("the comics", () -> comics.loadAll().size() == 2);
    // Pigeon Post's latest episode is not seen yet.
    Comic pigeonPost = comics.load(1L);
    pigeonPost.setLatestSeenEpisodeId(null);
    comics.update(pigeonPost);
  }

  private void open(long episodeId, String date) throws Exception {
    Intent intent = ComicActivity.newIntent(ComicApplication.get(), 1, episodeId, DateUtils.getYMD().parse(date));
    activity = Robolectric.buildActivity(ComicActivity.class, intent).setup().get();
    pager = (ViewPager) activity.findViewById(R.id.pager);
  }

  private long current() {
    ComicPagerFragment.Adapter adapter = (ComicPagerFragment.Adapter) pager.getAdapter();
    return adapter.getCount() == 0 ? -1 : adapter.getEpisode(pager.getCurrentItem()).getId();
  }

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

  private boolean imageShown() {
    View image = page(R.id.image);
    return image != null && ((android.widget.ImageView) image).getDrawable() != null;
  }

  /** Job 12: pages across years, marks what is shown, and the overlay's controls. */
  @Test public void readsAcrossYears() throws Exception {
    Tracker tracker = mock(Tracker.class);
    ComicApplication.gTracker = tracker;
    open(103, "2026-01-05");
    Feed.waitFor("episode 103 and the year before", () -> pager.getAdapter().getCount() == 4
        && current() == 103 && imageShown());

    Feed.waitFor("episode 103 read", () -> ComicApplication.getDao().getEpisodeDao().load(103L).getRead() != null);
    Feed.waitFor("the comic seen", () -> Long.valueOf(105).equals(
        ComicApplication.getDao().getComicDao().load(1L).getLatestSeenEpisodeId()));
    verify(tracker).send(argThat(hit -> "episode_view".equals(hit.get("&ec")) && "1".equals(hit.get("&el"))));

    page(R.id.image).performClick();
    View overlay = activity.findViewById(R.id.overlay);
    assertEquals(View.VISIBLE, overlay.getVisibility());
    String details = ((TextView) activity.findViewById(R.id.details)).getText().toString();
    assertTrue(details, details.startsWith("Lost Letter\n") && details.contains("2026"));

    activity.findViewById(R.id.previous).performClick();
    Feed.waitFor("episode 102", () -> current() == 102 && imageShown());
    activity.findViewById(R.id.next).performClick();
    activity.findViewById(R.id.next).performClick();
    Feed.waitFor("episode 105", () -> current() == 105 && imageShown());

    activity.findViewById(R.id.share).performClick();
    Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals("https://www.strip-reader.example/comic/1/105", share.getStringExtra(Intent.EXTRA_TEXT));
    activity.findViewById(R.id.open).performClick();
    assertEquals(Uri.parse("https://www.strip-reader.example/comic/1/105"),
        shadowOf(activity).getNextStartedActivity().getData());

    page(R.id.image).performLongClick();
    AlertDialog alt = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("Signed, sealed, delivered.", shadowOf(alt).getMessage().toString());

    page(R.id.image).performClick();
    assertEquals(View.GONE, overlay.getVisibility());

    // The screen stays awake for ten minutes.
    View root = activity.findViewById(R.id.container);
    assertTrue(root.getKeepScreenOn());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
    assertFalse(root.getKeepScreenOn());
  }
}
