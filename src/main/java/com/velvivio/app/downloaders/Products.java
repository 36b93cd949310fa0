/*
 * Reads product rows from the database on a background task and posts them on the application bus.
 * It also merges a product list fetched elsewhere into the table. cache() hands out one shared
 * instance. load() reads the rows and posts them. updateDatabase(), called from ProductsRefresher
 * in this package, diffs the network list against the table inside one transaction and posts the
 * reloaded rows only when something changed. Each post of loaded products is also what prompts
 * ProductsRefresher to consider a new download.
 */
package com.velvivio.app.downloaders;

import android.support.annotation.NonNull;
import android.util.Pair;

import com.velvivio.app.ComicApplication;
import com.velvivio.app.database.Product;
import com.velvivio.app.database.ProductDao;
import com.velvivio.app.replacements.Crashlytics;
import com.velvivio.app.utils.Async;
import com.velvivio.app.utils.Utils;

import java.util.List;

/**
 * Returns database results for Products. It performs caching
 * and does not trigger a network activity. You should do that somewhere else.
 */
public class Products {

    /**
     * Created lazily under the class lock, so every caller shares one pair of task fields.
     */
    private static Products cached;

    /**
     * Non-null while a read is running; calls to load() during that time start nothing and rely on
     * the running read's post.
     */
    private Async<?> loadTask;
    Async<?> downloadTask;

    /** Gets the cached instance */
    public synchronized static Products cache() {
        if (cached == null) {
            cached = new Products();
        }
        return cached;
    }

    final void notifyLoaded(List<Product> products) {
        ComicApplication.getBus().postProductsLoaded(products);
    }

    /**
     * Triggers a load supplying a {@link Bus.ProductsLoaded} message
     * to any Otto listeners
     */
    public void load() {
        if (loadTask == null) {
            loadTask = new Async<List<Product>>() {
                @Override
                protected List<Product> doInBackground() {
                    return ComicApplication.getDao().getProductDao().loadAll();
                }

                @Override
                protected void onPostExecute(List<Product> results) {
                    // Cleared before posting so that a listener calling load() again gets a fresh
                    // read.
                    loadTask = null;
                    notifyLoaded(results);
                }
            }.executeInParallel();
        }
    }

    /**
     * Updates our database in the background.
     *
     * @param productsFromNetwork The products which will be inserted into the
     *                            DB. If previous Products were not in the list
     *                            they will be removed.
     */
    void updateDatabase(@NonNull final List<Product> productsFromNetwork) {

        // A second concurrent update is not blocked: it is reported through Crashlytics and still
        // started, replacing the field.
        if (downloadTask != null) {
            RuntimeException t = new RuntimeException("Warning: Starting a second DB update task when there is already one existing");
            t.fillInStackTrace();
            Crashlytics.logException(t);
        }

        downloadTask = new Async<List<Product>>() {

            // Rows are matched by id; a matched pair counts as changed when title, page, comic id
            // or image URI differ.
            private final Diff<Product> diff = new Diff<>(
                    (a, b) -> Utils.equal(a.getId(), b.getId()),
                    (a, b) -> Utils.equal(a.getTitle(), b.getTitle()) &&
                            Utils.equal(a.getPage(), b.getPage()) &&
                            Utils.equal(a.getComicId(), b.getComicId()) &&
                            Utils.equal(a.getImageUri(), b.getImageUri()));

            @Override
            protected List<Product> doInBackground() {

                ProductDao dao = ComicApplication.getDao().getProductDao();
                dao.getDatabase().beginTransaction();
                try {
                    List<Product> database = dao.loadAll();
                    diff.populate(database, productsFromNetwork);

                    // Nothing was written, so ending the transaction without marking it successful
                    // changes nothing; the null result makes onPostExecute skip the post.
                    if (diff.isEmpty()) {
                        return null;
                    }

                    for (Product p : diff.getAdded()) {
                        dao.insert(p);
                    }

                    for (Product p : diff.getRemoved()) {
                        dao.delete(p);
                    }

                    // Only the second row of each changed pair is written back.
                    for (Pair<Product, Product> p : diff.getChanged()) {
                        dao.update(p.second);
                    }

                    dao.getDatabase().setTransactionSuccessful();
                } finally {
                    dao.getDatabase().endTransaction();
                }
                // Reread after the transaction ends so the posted list reflects the committed
                // rows.
                return dao.loadAll();
            }

            @Override
            protected void onPostExecute(List<Product> results) {
                // Null means the diff was empty, so listeners are not told about an unchanged
                // list.
                if (results != null)
                    notifyLoaded(results);
            }

            @Override
            protected void onComplete() {
                downloadTask = null;
            }
        }.executeInParallel();
    }
}
