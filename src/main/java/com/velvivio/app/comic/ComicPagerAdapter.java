/*
 * Keeps one fragment per pager page, added to the fragment manager under a tag made from the pager
 * id and the item id. Adds and removals made while the pager updates collect in one transaction
 * that finishUpdate commits at once. setPrimaryItem gives the menu and the user-visible hint to
 * the current page only.
 */
package com.velvivio.app.comic;

import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

/**
 * Pages of fragments, each added to mFragmentManager under getTag(pager, itemId), so a page's
 * fragment can be found by its item id. A page that leaves the pager is removed.
 */
public abstract class ComicPagerAdapter extends PagerAdapter {
  protected final FragmentManager mFragmentManager;
  private FragmentTransaction transaction;
  private Fragment primary;

  public ComicPagerAdapter(FragmentManager fragmentManager) {
    mFragmentManager = fragmentManager;
  }

  /**
   * Called only when no fragment with this page's tag is in the manager, so a page's fragment is
   * created once while it stays added.
   */
  public abstract Fragment getItem(int position);

  /**
   * Returns the position by default; override it with a stable id so that tags, and the fragments
   * found by them, follow the item rather than its slot.
   */
  public long getItemId(int position) {
    return position;
  }

  /**
   * For pager id 7 and item id 3 this yields "comic-page:7:3".
   */
  public static String getTag(ViewPager pager, long itemId) {
    return "comic-page:" + pager.getId() + ":" + itemId;
  }

  /**
   * Starts a transaction on first use and returns the same one until finishUpdate commits it.
   */
  private FragmentTransaction transaction() {
    if (transaction == null) {
      transaction = mFragmentManager.beginTransaction();
    }
    return transaction;
  }

  @Override
  public Object instantiateItem(ViewGroup container, int position) {
    final String tag = getTag((ViewPager) container, getItemId(position));
    Fragment fragment = mFragmentManager.findFragmentByTag(tag);
    if (fragment == null) {
      fragment = getItem(position);
      transaction().add(container.getId(), fragment, tag);
    }
    // A page that is not primary starts with menu and hint off, so only the primary page adds menu
    // items.
    if (fragment != primary) {
      fragment.setMenuVisibility(false);
      fragment.setUserVisibleHint(false);
    }
    return fragment;
  }

  @Override
  public void destroyItem(ViewGroup container, int position, Object object) {
    transaction().remove((Fragment) object);
  }

  @Override
  public void setPrimaryItem(ViewGroup container, int position, Object object) {
    final Fragment fragment = (Fragment) object;
    if (fragment != primary) {
      if (primary != null) {
        primary.setMenuVisibility(false);
        primary.setUserVisibleHint(false);
      }
      fragment.setMenuVisibility(true);
      fragment.setUserVisibleHint(true);
      primary = fragment;
    }
  }

  @Override
  public void finishUpdate(ViewGroup container) {
    if (transaction != null) {
      // Commits synchronously so that added fragments exist before the pager looks for their
      // views. The state-loss variant does not throw when called after the host has saved its
      // state. Clearing the field makes the next update begin a new transaction.
      transaction.commitNowAllowingStateLoss();
      transaction = null;
    }
  }

  @Override
  public boolean isViewFromObject(View view, Object object) {
    return ((Fragment) object).getView() == view;
  }

  @Override
  public Parcelable saveState() {
    return null;
  }
}
