/*
 * For one comic, reads year rows from the database on a background task and posts them on the bus
 * with the comic id. It also merges a year list fetched elsewhere into the table. cache(comicId)
 * keeps one instance per comic id, so the load and update guards are per comic. updateDatabase(),
 * called by YearsRefresher, diffs inside one transaction, posts a YearsChanged message carrying
 * the diff when it is not empty, and then posts the reloaded rows. Posting loaded years is what
 * prompts YearsRefresher to consider a new download.
 */
package com.velvivio.app.downloaders;

import android.os.Handler;
import android.os.HandlerThread;
import android.support.annotation.NonNull;
import android.util.Pair;

import com.velvivio.app.ComicApplication;
import com.velvivio.app.database.Year;
import com.velvivio.app.database.YearDao;
import com.velvivio.app.replacements.Crashlytics;
import com.velvivio.app.utils.Async;
import com.velvivio.app.utils.Utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Returns database results for Years. It performs caching
 * and does not trigger a network activity. You should do that somewhere else.
 */
public class Years {

    private static final String YEAR_CHANGED = "year changed";
    /**
     * Guarded by the class lock in cache(); entries are never removed, so each instance lives as
     * long as the process.
     */
    private static final Map<Long, Years> cached = new HashMap<>();

    private static final HandlerThread bgThread = new HandlerThread("Years tasks", 1);
    private static final Handler bg;

    static {
        bgThread.start();
        bg = new Handler(bgThread.getLooper());
    }

    private Async<?> loadTask;
    final long comicId;
    Async<?> downloadTask;

    /** Gets the cached instance */
    public synchronized static Years cache(long comicId) {
        Years y = cached.get(comicId);
        if (y == null) {
            y = new Years(comicId);
            cached.put(comicId, y);
        }
        return y;
    }

    public Years(long comicId) {
        this.comicId = comicId;
    }

    final void notifyLoaded(List<Year> years) {
        ComicApplication.getBus().postYearsLoaded(comicId, years);
    }

    /**
     * Triggers a load supplying a {@link Bus.YearsLoaded} message
     * to any Otto listeners.
     */
    public void load() {
        // While a read is pending, further calls start nothing and rely on its posted result.
        if (loadTask == null) {
            loadTask = new Async<List<Year>>() {
                @Override
                protected List<Year> doInBackground() {
                    return getDatabaseYears();
                }

                @Override
                protected void onPostExecute(List<Year> results) {
                    // Cleared before posting so that a listener calling load() again triggers a
                    // fresh read.
                    loadTask = null;
                    notifyLoaded(results);
                }
            }.executeInParallel();
        }
    }

    /**
     * Updates our database in the background.
     *
     * @param yearsFromNetwork The years which will be inserted into the
     *                            DB. If previous years were not in the list
     *                            they will be removed.
     */
    void updateDatabase(@NonNull final List<Year> yearsFromNetwork) {

        // Overlapping updates are reported through Crashlytics but not blocked; the newer task
        // replaces the field.
        if (downloadTask != null) {
            RuntimeException t = new RuntimeException("Warning: Starting a second DB update task when there is already one existing");
            t.fillInStackTrace();
            Crashlytics.logException(t);
        }

        downloadTask = new Async<List<Year>>() {

            // Year rows are matched on comic id and year, and a pair counts as changed when its
            // count differs. Ids are not compared, which is why changed rows get their id copied
            // before the update.
            private final Diff<Year> diff = new Diff<>(
                    (a, b) -> Utils.equal(a.getComicId(), b.getComicId()) && Utils.equal(a.getYear(), b.getYear()),
                    (a, b) -> Utils.equal(a.getCount(), b.getCount()));

            @Override
            protected List<Year> doInBackground() {

                YearDao dao = ComicApplication.getDao().getYearDao();
                dao.getDatabase().beginTransaction();
                try {
                    // Uses the same comic-scoped query as load(), so rows of other comics never
                    // show up as removed.
                    List<Year> database = getDatabaseYears();
                    diff.populate(database, yearsFromNetwork);

                    // With no difference nothing was written; the null result makes onPostExecute
                    // skip the loaded post, and the empty diff skips the changed post.
                    if (diff.isEmpty()) {
                        return null;
                    }

                    for (Year y : diff.getAdded()) {
                        dao.insert(y);
                    }

                    for (Year y : diff.getRemoved()) {
                        dao.delete(y);
                    }

                    for (Pair<Year, Year> p : diff.getChanged()) {
                        // The second row takes the first row's id so that the update targets a row
                        // already stored.
                        p.second.setId(p.first.getId());
                        dao.update(p.second);
                    }

                    dao.getDatabase().setTransactionSuccessful();
                } finally {
                    dao.getDatabase().endTransaction();
                }
                return getDatabaseYears();
            }

            @Override
            protected void onPostExecute(List<Year> results) {
                // Reads the diff that doInBackground filled for this task.
                if (!diff.isEmpty())
                    ComicApplication.getBus().postYearsChanged(comicId, diff);

                if (results != null)
                    notifyLoaded(results);
            }

            @Override
            protected void onComplete() {
                downloadTask = null;
            }
        }.executeInParallel();
    }

    /**
     * Scoped to this instance's comic id and shared by load() and the update.
     */
    final List<Year> getDatabaseYears() {
        return ComicApplication.getDao().getYearDao()._queryComic_YearList(comicId);
    }
}
