/*
 * Shows the home list of comics, with a header toggle between all comics and favorites, and opens
 * a comic's latest episode when a row is tapped. The chosen mode is saved in
 * Settings.showFavorites and restored when the view is built. Fast scroll is turned on while the
 * list moves and turned off one second after it comes to rest. One shared Handler holds the
 * pending turn-off. A separate bus subscriber shows the header's updating spinner while comics
 * download, and each comics-loaded event replaces the adapter's contents.
 */
package com.velvivio.app.home;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.velvivio.app.ComicApplication;
import com.velvivio.app.Fragment;
import com.velvivio.app.R;
import com.velvivio.app.Settings;
import com.velvivio.app.comic.ComicActivity;
import com.velvivio.app.database.Comic;
import com.velvivio.app.downloaders.Comics;
import com.velvivio.app.downloaders.Events;
import com.velvivio.app.replacements.Bus;
import com.velvivio.app.utils.ScrollPrefetcher;
import com.velvivio.app.utils.Utils;
import com.velvivio.app.views.Switch;
import com.squareup.otto.Subscribe;

import java.util.Date;

public class ComicsListFragment extends Fragment implements Bus.Subscribe.ComicsLoaded {
  private Handler handler;
  private ListView list;
  private ComicsListAdapter adapter;
  private View header;
  private Switch selector;
  private TextView toggleAll;
  private TextView toggleFavorites;
  private View emptyAll;
  private View emptyFavorites;
  /**
   * Tracks Settings.showFavorites; only showAllComics and showFavoriteComics change it after
   * onCreateView reads the saved value.
   */
  private boolean showingFavorites = false;
  private View updatingSpinner;
  /**
   * True while the last scroll state was FLING, so lifting a finger into a fling does not schedule
   * the turn-off; the later IDLE state schedules it instead.
   */
  private boolean flinging;
  private DownloadSubscriber downloads;

  /**
   * Turns fast scroll off. disableFastScroll posts it after a delay, and onPause runs it at once.
   */
  private class Disable implements Runnable {
    @Override public void run() {
      list.setFastScrollEnabled(false);
    }
  }

  public static ComicsListFragment newInstance() {
    ComicsListFragment fragment = new ComicsListFragment();
    Bundle args = new Bundle();
    fragment.setArguments(args);
    return fragment;
  }

  public ComicsListFragment() {
    // Required empty public constructor
  }

  @Override public void onDestroy() {
    super.onDestroy();
    if (downloads != null) {
      ComicApplication.getBus()
          .unregister(downloads);
    }
  }

  @Override public void onAttach(Activity activity) {
    super.onAttach(activity);
  }

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    adapter = new ComicsListAdapter(getActivity());
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View root = inflater.inflate(R.layout.fragment_comics_list, container, false);
    initHeader(inflater);
    list = (ListView) root.findViewById(R.id.comicsList);
    emptyAll = root.findViewById(R.id.empty_all);
    emptyFavorites = root.findViewById(R.id.empty_favorites);
    list.setEmptyView(emptyAll);
    list.setAdapter(adapter);
    // A finished swipe also produces a click, so the row does not open when the adapter reports a
    // swipe.
    list.setOnItemClickListener((parent, view, position, id) -> {
      if (adapter.hasSwiped()) {
        return;
      }

      Comic comic = adapter.getItem(position);
      Long episodeId = comic.getLatestEpisodeId();
      Date episodeDate = comic.getLatestEpisodeDate();
      Utils.ASSERT(episodeId != null, "Latest episode ID must not be null");
      Utils.ASSERT(episodeDate != null, "Latest episode date must not be null");

      startActivity(ComicActivity.newIntent(getActivity(), comic.getId(),
          comic.getLatestEpisodeId(), comic.getLatestEpisodeDate()));
    });


    // The base listener's handling runs first, then fast scroll is managed.
    list.setOnScrollListener(new ScrollPrefetcher(adapter) {
      @Override public void onScrollStateChanged(AbsListView view, int scrollState) {
        super.onScrollStateChanged(view, scrollState);
        // At IDLE the turn-off is scheduled one second later. Any other state turns fast scroll
        // on, closes swiped-open rows and cancels a pending turn-off. So a scroll that stops and
        // restarts within 1000 ms keeps fast scroll on.
        if (SCROLL_STATE_IDLE == scrollState) {
          disableFastScroll();
        } else {
          list.setFastScrollEnabled(true);
          adapter.closeAllItems();
          clearDisableFastScroll();
        }
        flinging = scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING;
      }
    });
    // Any touch cancels a pending turn-off. On UP or CANCEL without a fling it is scheduled again.
    // The event is still passed to list.onTouchEvent so the list scrolls and clicks normally.
    list.setOnTouchListener((v, event) -> {
      clearDisableFastScroll();
      if ((event.getActionMasked() == MotionEvent.ACTION_CANCEL
          || event.getActionMasked() == MotionEvent.ACTION_UP) && !flinging) {
        disableFastScroll();
      }
      return list.onTouchEvent(event);
    });
    showingFavorites = Settings.showFavorites.get()
        .booleanValue();
    if (showingFavorites) {
      showFavoriteComics();
    } else {
      showAllComics();
    }

    // Registered once per fragment instance and kept across view recreation, until onDestroy.
    // updateSpinner then applies the last known state to the new spinner.
    if (downloads == null) {
      downloads = new DownloadSubscriber();
      ComicApplication.getBus()
          .register(downloads);
    }
    downloads.updateSpinner();

    // The handler exists only after this line, and disableFastScroll, clearDisableFastScroll and
    // onPause all need it.
    handler = new Handler();
    return root;
  }

  @Override public void onPause() {
    super.onPause();
    clearDisableFastScroll();
    new Disable().run();
  }

  void disableFastScroll() {
    // Cancels any earlier request first, so at most one turn-off is pending.
    clearDisableFastScroll();
    handler.postDelayed(new Disable(), 1000);
  }

  void clearDisableFastScroll() {
    // A null token removes every callback on this handler, and Disable is the only one ever
    // posted.
    handler.removeCallbacksAndMessages(null);
  }

  @SuppressLint("InflateParams") void initHeader(LayoutInflater inflater) {
    // Inflated without a parent; onStart attaches it with setHeader.
    header = inflater.inflate(R.layout.comic_list_header, null);
    selector = (Switch) header.findViewById(R.id.selector);
    toggleAll = (TextView) header.findViewById(R.id.show_all);
    toggleFavorites = (TextView) header.findViewById(R.id.show_favorites);
    toggleAll.setOnClickListener(v -> showAllComics());
    toggleFavorites.setOnClickListener(v -> showFavoriteComics());
    updatingSpinner = header.findViewById(R.id.updating_spinner);
  }

  @Override public void onStart() {
    super.onStart();
    setHeader(header);
    // The results arrive later through onComicsLoaded.
    Comics.cache()
        .load();
  }

  private void showAllComics() {
    Settings.showFavorites.set(false);
    // The list no longer manages the previous empty view, so that view is hidden to stop both
    // messages showing.
    list.setEmptyView(emptyAll);
    emptyFavorites.setVisibility(View.GONE);
    adapter.showAll(true);
    selector.setSelected(R.id.show_all);
    showingFavorites = false;
  }

  private void showFavoriteComics() {
    Settings.showFavorites.set(true);
    list.setEmptyView(emptyFavorites);
    emptyAll.setVisibility(View.GONE);
    adapter.showAll(false);
    selector.setSelected(R.id.show_favorites);
    showingFavorites = true;
  }

  @Override public void onDestroyView() {
    super.onDestroyView();
    Events.getInstance()
        .unregister(this);
  }

  @Subscribe @Override public void onComicsLoaded(Bus.ComicsLoaded event) {
    adapter.updateContents(event.visibleComicsByName());
  }

  /**
   * A separate object keeps the last download state while the view is rebuilt, so a new spinner
   * can be set from it.
   */
  private class DownloadSubscriber implements Bus.Subscribe.ComicsDownloading {
    boolean isDownloading = false;

    @Subscribe @Override public void onComicsDownloading(Bus.ComicsDownloading event) {
      isDownloading = event.isCurrentlyDownloading;
      updateSpinner();
    }

    public void updateSpinner() {
      // Skips the update while the fragment is not added, so an event that arrives then only
      // stores the state.
      if (!isAdded()) {
        return;
      }
      updatingSpinner.setVisibility(isDownloading ? View.VISIBLE : View.GONE);
    }
  }
}
