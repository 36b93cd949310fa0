/*
 * Exercises MainActivity's home screen. The HomeFragment in R.id.container holds the current tab
 * in its child fragment_container, and currentTab reads it from there. tap clicks a button and
 * idles the main looper so the fragment transaction has run before the checks. The tests cover
 * switching tabs and their selected state, recreation, the back stack, an intent extra, back
 * navigation in the news web view, and the store list.
 */
package com.velvivio.app.home;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.support.v4.app.FragmentManager;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.velvivio.app.Feed;
import com.velvivio.app.HomeFragment;
import com.velvivio.app.MainActivity;
import com.velvivio.app.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeTabsTest {
  private ActivityController<MainActivity> controller;
  private MainActivity activity;

  /**
   * Every test starts the feed and gets a fresh activity built through setup.
   */
  @Before public void start() throws Exception {
    Feed.start();
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
  }

  private Fragment currentTab() {
    Fragment home = activity.getSupportFragmentManager().findFragmentById(R.id.container);
    return home.getChildFragmentManager().findFragmentById(R.id.fragment_container);
  }

  private void tap(int button) {
    activity.findViewById(button).performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Job 7: each button shows its tab and is the one selected; the tab survives recreation. */
  @Test public void buttonsSwitchTabs() {
    tap(R.id.show_store);
    assertTrue(currentTab() instanceof StoreFragment);
    // Showing a tab selects its button and deselects the others.
    assertTrue(activity.findViewById(R.id.show_store).isSelected());
    assertFalse(activity.findViewById(R.id.show_comics).isSelected());
    tap(R.id.show_news);
    assertTrue(currentTab() instanceof NewsFragment);
    assertTrue(activity.findViewById(R.id.show_news).isSelected());

    // After recreation, the news tab and its selected button come back.
    controller.recreate();
    activity = controller.get();
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(currentTab() instanceof NewsFragment);
    assertTrue(activity.findViewById(R.id.show_news).isSelected());

    tap(R.id.show_comics);
    assertTrue(currentTab() instanceof ComicsListFragment);
  }

  /** Job 7: the home screen comes back from the back stack with its tab. */
  @Test public void homeComesBackFromTheBackStack() {
    FragmentManager manager = activity.getSupportFragmentManager();
    // Replacing the home screen with a blank fragment on the back stack and then popping it must
    // restore the home with the comics tab selected, as it was before.
    manager.beginTransaction().replace(R.id.container, new Fragment()).addToBackStack(null).commit();
    manager.executePendingTransactions();
    manager.popBackStackImmediate();
    assertTrue(currentTab() instanceof ComicsListFragment);
    assertTrue(activity.findViewById(R.id.show_comics).isSelected());
  }

  /** Job 7: an intent naming a tab shows it. */
  @Test public void intentShowsTheStore() {
    Intent intent = new Intent(activity, MainActivity.class).putExtra(HomeFragment.EXTRA_SHOW_TAB, "store");
    // newIntent hands the extra to the running activity rather than building a new one.
    controller.newIntent(intent);
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(currentTab() instanceof StoreFragment);
    assertTrue(activity.findViewById(R.id.show_store).isSelected());
  }

  /** Jobs 7 and 8: the news tab loads the news site, and back goes back in it first. */
  @Test public void newsTabTakesBackFirst() {
    tap(R.id.show_news);
    WebView news = (WebView) activity.findViewById(R.id.news);
    assertEquals("http://www.app-news.example/", shadowOf(news).getLastLoadedUrl());
    // The news tab has no custom view in its action bar.
    assertTrue(activity.getSupportActionBar().getCustomView() == null);

    // The reader follows a link on the page.
    shadowOf(news).pushEntryToHistory("http://www.app-news.example/");
    shadowOf(news).pushEntryToHistory("http://www.app-news.example/story");
    // With two pages in the web view's history, the first back goes back in the web view once and
    // does not finish the activity; the second back, with no earlier page, finishes it.
    activity.onBackPressed();
    assertEquals(1, shadowOf(news).getGoBackInvocations());
    assertFalse(activity.isFinishing());
    activity.onBackPressed();
    assertTrue(activity.isFinishing());
  }

  /** Job 9: products under their comics' headings, each opening its page, or a toast. */
  @Test public void storeListsProductsByComic() {
    tap(R.id.show_store);
    ListView list = (ListView) activity.findViewById(R.id.productsList);
    // Five rows means two comic headings and three products, all laid out as children.
    Feed.waitFor("the products", () -> list.getCount() == 5 && list.getChildCount() == 5);
    List<String> rows = new ArrayList<>();
    for (int i = 0; i < list.getChildCount(); i++) {
      rows.add(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString());
    }
    // Each comic's heading is followed by that comic's products.
    assertEquals("[Ant Farm, Ant Farm Poster, Pigeon Post, Pigeon Post Book One, Pigeon Post Mug]",
        rows.toString());
    assertEquals("Store", ((TextView) activity.getSupportActionBar().getCustomView()).getText());

    // Row 4 is the mug, which opens its shop page in a view intent.
    list.performItemClick(list.getChildAt(4), 4, list.getItemIdAtPosition(4));
    Intent page = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, page.getAction());
    assertEquals(Uri.parse("https://shop.pigeon-post.example/mug"), page.getData());

    // With the keys, the selection skips the headings: select on the first row opens the poster.
    list.requestFocus();
    // Selection 0 is a heading, yet Enter opens the poster in row 1, so the selection moved past
    // the heading.
    list.setSelection(0);
    list.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    list.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
    assertEquals(Uri.parse("https://shop.ant-farm.example/poster"),
        shadowOf(activity).getNextStartedActivity().getData());

    // checkActivities(true) makes Robolectric throw ActivityNotFoundException when no activity can
    // handle the view intent, and the store answers with a toast.
    shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
    assertEquals("No browser found, sorry!  I'll fix this eventually.", ShadowToast.getTextOfLatestToast());
  }
}
