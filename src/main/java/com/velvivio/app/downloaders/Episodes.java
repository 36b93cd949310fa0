/*
 * Keeps one comic's episodes for one year in step with the server, mirroring the comic list logic.
 * Instances are shared per comic and year through a two-level map, so their task guards apply
 * across callers. markAsRead stamps the read time, records a view, queues the write on a
 * background thread and dispatches an event. load and updateDatabase both go through the year
 * query; an update diffs server episodes against stored ones in one transaction, keeps each
 * episode's read time, then posts the diff and the reloaded list.
 */
package com.velvivio.app.downloaders;

import android.os.Handler;
import android.os.HandlerThread;
import android.support.annotation.NonNull;
import android.support.annotation.UiThread;
import android.support.annotation.WorkerThread;
import android.util.Pair;

import com.velvivio.app.ComicApplication;
import com.velvivio.app.database.Episode;
import com.velvivio.app.database.EpisodeDao;
import com.velvivio.app.replacements.Crashlytics;
import com.velvivio.app.utils.Async;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static com.velvivio.app.utils.Utils.equal;

public class Episodes {
  /**
   * Outer key comic id, inner key year; entries are added on demand and never removed.
   */
  private static final Map<Long, Map<Integer, Episodes>> cached = new HashMap<>();

  private static final String EPISODE_CHANGED = "episode changed";

  private static final HandlerThread bgThread = new HandlerThread("Episode tasks", 1);
  static {
    bgThread.start();
  }
  private static final Handler bg = new Handler(bgThread.getLooper());

  public static void markAsRead(final Episode episode) {
    // The read time is the current moment, set in memory before the queued write.
    episode.setRead(new Date());
    ComicApplication.recordEpisodeView(episode.getComicId());

    bg.post(() -> ComicApplication.getDao().getEpisodeDao().update(episode));
    Events.getInstance().dispatch(EPISODE_CHANGED);
  }

  /**
   * Synchronized on the class, so two threads asking for the same comic and year get the same
   * instance.
   */
  public static synchronized Episodes cache(long comicId, int year) {
    Map<Integer, Episodes> inner = cached.get(comicId);
    if (inner == null) {
      inner = new HashMap<>();
      cached.put(comicId, inner);
    }
    Episodes episodes = inner.get(year);
    if (episodes == null) {
      episodes = new Episodes(comicId, year);
      inner.put(year, episodes);
    }
    return episodes;
  }

  final long comicId;
  final int year;
  /**
   * Package-visible; cleared in onComplete rather than in onPostExecute.
   */
  Async<?> downloadTask;

  public Episodes(long comicId, int year) {
    this.comicId = comicId;
    this.year = year;
  }

  private Async<?> loadTask;

  final void notifyLoaded(List<Episode> episodes) {
    ComicApplication.getBus().postEpisodesLoaded(comicId, year, episodes);
  }

  public void load() {
    if (loadTask == null) {
      loadTask = new Async<List<Episode>>() {
        @Override @WorkerThread
        protected List<Episode> doInBackground() {
          return getDatabaseEpisodes();
        }

        @Override @UiThread
        protected void onPostExecute(List<Episode> results) {
          // Cleared before notifying, so a load() triggered by the loaded event is not skipped.
          loadTask = null;
          notifyLoaded(results);
        }
      }.executeInParallel();
    }
  }

  void updateDatabase(final @NonNull List<Episode> episodesFromNetwork) {
    // A second update while one is pending is logged but still runs.
    if (downloadTask != null) {
      RuntimeException t = new RuntimeException("Warning: Starting a second DB update task when there is already one existing");
      t.fillInStackTrace();
      Crashlytics.logException(t);
    }

    downloadTask = new Async<List<Episode>>() {
      // Matched by id; the read time is local state and is left out of the comparison.
      private final Diff<Episode> diff = new Diff<>(
          (a, b) -> equal(a.getId(), b.getId()),
          (a, b) -> equal(a.getAltText(), b.getAltText())
              && equal(a.getNumber(), b.getNumber())
              && equal(a.getDate(), b.getDate())
              && equal(a.getPage(), b.getPage())
              && equal(a.getShow(), b.getShow())
              && equal(a.getTitle(), b.getTitle())
              && equal(a.getRawFocus(), b.getRawFocus())
              && equal(a.getImageSize(), b.getImageSize()));

      @Override @WorkerThread
      protected List<Episode> doInBackground() {
        final EpisodeDao dao = ComicApplication.getDao().getEpisodeDao();
        // All changes commit together or, on an exception, not at all.
        dao.getDatabase().beginTransaction();

        try {
          List<Episode> database = getDatabaseEpisodes();
          diff.populate(database, episodesFromNetwork);
          if (diff.isEmpty()) {
            // Null means nothing changed and no reloaded list is posted.
            return null;
          }

          for (Episode e : diff.getAdded()) {
            dao.insert(e);
          }

          for (Episode e : diff.getRemoved()) {
            dao.delete(e);
          }

          for (Pair<Episode, Episode> p : diff.getChanged()) {
            // The server copy takes the stored read time before overwriting the row, so a refresh
            // does not mark read episodes unread.
            p.second.setRead(p.first.getRead());

            dao.update(p.second);
          }

          dao.getDatabase().setTransactionSuccessful();
        } finally {
          dao.getDatabase().endTransaction();
        }

        return getDatabaseEpisodes();
      }

      @Override @UiThread
      protected void onPostExecute(List<Episode> results) {
        if (!diff.isEmpty()) {
          ComicApplication.getBus().postEpisodesChanged(comicId, year, diff);
        }
        if (results != null) {
          notifyLoaded(results);
        }
      }

      @Override @UiThread
      protected void onComplete() {
        downloadTask = null;
      }
    }.executeInParallel();
  }

  /**
   * Filters by year and comic id; used inside the transaction for the diff and again after the
   * commit for the posted list.
   */
  final List<Episode> getDatabaseEpisodes() {
    return ComicApplication.getDao().getEpisodeDao()._queryYear_EpisodeList(year, comicId);
  }
}
