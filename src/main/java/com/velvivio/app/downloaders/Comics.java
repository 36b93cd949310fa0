/*
 * Keeps the locally stored comic list in step with the server and tells the rest of the app when
 * it changes. The static mark methods change a comic in memory at once, queue its database write
 * on a single background thread, and dispatch an event. The shared instance reads all comics in
 * the background and posts them on the bus. updateDatabase, called by ComicsRefresher after a
 * download, diffs the server list against the stored rows in one transaction, keeps the user's
 * favorite and seen markers, then posts the diff and the reloaded list.
 */
package com.velvivio.app.downloaders;

import android.os.Handler;
import android.os.HandlerThread;
import android.support.annotation.NonNull;
import android.support.annotation.UiThread;
import android.support.annotation.WorkerThread;
import android.text.format.DateUtils;
import android.util.Pair;

import com.velvivio.app.ComicApplication;
import com.velvivio.app.database.Comic;
import com.velvivio.app.database.ComicDao;
import com.velvivio.app.replacements.Crashlytics;
import com.velvivio.app.utils.Async;

import java.util.Date;
import java.util.List;

import static com.velvivio.app.utils.Utils.equal;

public class Comics {
  private static final String COMIC_CHANGED = "comic changed";

  /**
   * One looper thread runs posted writes one at a time in the order they were posted, so two quick
   * marks on the same comic reach the database in call order.
   */
  private static final HandlerThread bgThread = new HandlerThread("Comics tasks", 1);
  static {
    bgThread.start();
  }
  private static final Handler bg = new Handler(bgThread.getLooper());

  public static void markUpdatesAsSeen(final Comic comic) {
    // The event is dispatched before the queued write has necessarily run, so listeners see the
    // in-memory object first.
    comic.setLatestSeenEpisodeId(comic.getLatestEpisodeId());

    bg.post(() -> ComicApplication.getDao().getComicDao().update(comic));
    Events.getInstance().dispatch(COMIC_CHANGED);
  }

  public static void markComicAsFavorite(final Comic comic, final boolean favorite) {
    // Unmarking stores null rather than false, so a comic that was never marked and one that was
    // unmarked hold the same value.
    comic.setFavorite(favorite ? true : null);

    bg.post(() -> ComicApplication.getDao().getComicDao().update(comic));
    Events.getInstance().dispatch(COMIC_CHANGED);
  }

  private static Comics cached;

  /**
   * Created on first use under the class lock, so every caller shares one instance and its task
   * guards.
   */
  public static synchronized Comics cache() {
    //noinspection ConstantConditions
    if (cached == null) {
      cached = new Comics();
    }
    return cached;
  }

  /**
   * Non-null while a read is in flight, so repeated load() calls before it finishes start no extra
   * read.
   */
  private Async<?> loadTask;
  /**
   * Package-visible; a new update replaces it even when one is already pending.
   */
  Async<?> downloadTask;

  final void notifyLoaded(List<Comic> comics) {
    ComicApplication.getBus().postComicsLoaded(comics);
  }

  public void load() {
    if (loadTask == null) {
      loadTask = new Async<List<Comic>>() {
        @Override @WorkerThread
        protected List<Comic> doInBackground() {
          return ComicApplication.getDao().getComicDao().loadAll();
        }

        @Override @UiThread
        protected void onPostExecute(List<Comic> result) {
          // Cleared before notifying, so a load() triggered by the loaded event starts a new read
          // instead of being skipped.
          loadTask = null;
          notifyLoaded(result);
        }
      }.executeInParallel();
    }
  }

  void updateDatabase(final @NonNull List<Comic> comicsFromNetwork) {
    // A second update while one is pending is only logged; it still runs.
    if (downloadTask != null) {
      RuntimeException t = new RuntimeException("Warning: Starting a second DB update task when there is already one existing");
      t.fillInStackTrace();
      Crashlytics.logException(t);
    }

    downloadTask = new Async<List<Comic>>() {
      // Rows are matched by id and count as changed when any server-supplied field differs;
      // favorite and latest seen episode are local state and are left out of the comparison.
      private final Diff<Comic> diff = new Diff<>(
          (a, b) -> equal(a.getId(), b.getId()),
          (a, b) -> equal(a.getShow(), b.getShow())
              && equal(a.getAuthorName(), b.getAuthorName())
              && equal(a.getLatestEpisodeId(), b.getLatestEpisodeId())
              && equal(a.getLatestEpisodeDate(), b.getLatestEpisodeDate())
              && equal(a.getLatestEpisodeTitle(), b.getLatestEpisodeTitle())
              && equal(a.getTitle(), b.getTitle())
              && equal(a.getWebsite(), b.getWebsite())
              && equal(a.getZoom(), b.getZoom()));

      @Override @WorkerThread
      protected List<Comic> doInBackground() {
        final ComicDao dao = ComicApplication.getDao().getComicDao();
        // The read, inserts, deletes and updates share one transaction; endTransaction in finally
        // commits only if setTransactionSuccessful was reached, so an exception rolls back all of
        // it.
        dao.getDatabase().beginTransaction();

        try {
          List<Comic> database = dao.loadAll();
          diff.populate(database, comicsFromNetwork);
          if (diff.isEmpty()) {
            // Null tells onPostExecute there is no new list to post.
            return null;
          }

          // On the first sync, comics not updated in the last two days start out as seen.
          if (database.isEmpty()) {
            // The cutoff is now minus 172,800,000 ms; a comic whose latest episode is three days
            // old is marked seen, one from yesterday or one with no date stays unseen.
            long now = System.currentTimeMillis();
            final Date old = new Date(now - DateUtils.DAY_IN_MILLIS * 2);

            for (Comic c : diff.getAdded()) {
              if (c.getLatestEpisodeDate() != null && c.getLatestEpisodeDate().compareTo(old) < 0) {
                c.setLatestSeenEpisodeId(c.getLatestEpisodeId());
              }
            }
          }

          for (Comic c : diff.getAdded()) {
            dao.insert(c);
          }

          for (Comic c : diff.getRemoved()) {
            dao.delete(c);
          }

          for (Pair<Comic, Comic> p : diff.getChanged()) {
            // first is the stored row and second the server copy; copying these two fields onto
            // the server copy before it overwrites the row stops a refresh from clearing the
            // user's favorite or unread marker.
            p.second.setFavorite(p.first.getFavorite());
            p.second.setLatestSeenEpisodeId(p.first.getLatestSeenEpisodeId());

            dao.update(p.second);
          }

          dao.getDatabase().setTransactionSuccessful();
        } finally {
          dao.getDatabase().endTransaction();
        }

        // Reloaded after the commit, so the posted list is what is stored rather than the server
        // objects.
        return dao.loadAll();
      }

      @Override @UiThread
      protected void onPostExecute(List<Comic> results) {
        downloadTask = null;
        if (!diff.isEmpty()) {
          ComicApplication.getBus().postComicsChanged(diff);
        }
        if (results != null) {
          notifyLoaded(results);
        }
      }

      @Override @UiThread
      protected void onComplete() {
        downloadTask = null;
        // Ends the downloading indicator that ComicsRefresher turned on before the request.
        ComicApplication.getBus().postComicsDownloading(false);
      }
    }.executeInParallel();
  }
}
