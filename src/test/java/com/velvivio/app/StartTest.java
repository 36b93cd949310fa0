/*
 * Robolectric tests of the app's start. One runs MainActivity against the feed server and checks
 * that the tracker exists and that the comics tab is the home fragment's shown child with its
 * button selected. The other stores an expired version and checks that ComicApplication.onCreate
 * asks to exit with status 0 before any tracker is made. A SecurityManager turns that exit request
 * into a thrown ExitCalled, and the finally block puts the previous manager back.
 */
package com.velvivio.app;

import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;

import com.velvivio.app.home.ComicsListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.Permission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

  /** Job 1: the app comes up on the comics tab, with its tracker. */
  @Test public void startsOnTheComicsTab() throws Exception {
    Feed.start();
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    assertNotNull(ComicApplication.gTracker);
    Fragment home = activity.getSupportFragmentManager().findFragmentById(R.id.container);
    Fragment tab = home.getChildFragmentManager().findFragmentById(R.id.fragment_container);
    assertTrue(tab instanceof ComicsListFragment);
    assertTrue(activity.findViewById(R.id.show_comics).isSelected());
  }

  private static class ExitCalled extends SecurityException {
    final int status;

    ExitCalled(int status) {
      this.status = status;
    }
  }

  /** Job 2: a stored expiry ends the start through implode, before the tracker is made. */
  @Test public void storedExpiryEndsTheStart() {
    // Cleared first so the final assertNull proves this start made no tracker, rather than passing
    // or failing on one left by an earlier test.
    ComicApplication.gTracker = null;
    PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
        .edit().putInt("expired_version", 16).commit();
    SecurityManager before = System.getSecurityManager();
    System.setSecurityManager(new SecurityManager() {
      // Every other permission check is allowed, so only the exit is intercepted.
      @Override public void checkPermission(Permission perm) {}

      @Override public void checkExit(int status) {
        throw new ExitCalled(status);
      }
    });
    try {
      ((ComicApplication) RuntimeEnvironment.getApplication()).onCreate();
      fail("The expired app started");
    } catch (ExitCalled exit) {
      assertEquals(0, exit.status);
    } finally {
      System.setSecurityManager(before);
    }
    assertNull(ComicApplication.gTracker);
  }
}
