/*
 * Fetches the full product list over HTTP whenever products are posted as loaded, and hands a
 * parsed list to Products for merging into the database. init() must be called once to create the
 * instance and register it on the bus; a second call throws. State keeps at most one call in
 * flight and skips requests while the last response's max-age has not run out.
 */
package com.velvivio.app.downloaders;

import com.velvivio.app.ComicApplication;
import com.velvivio.app.database.Product;
import com.velvivio.app.replacements.Bus;
import com.velvivio.app.xml.ProductsList;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.internal.http.OkHeaders;
import com.squareup.otto.Subscribe;

import java.io.IOException;
import java.util.List;

/**
 * A hidden subscriber that listens for Products load messages
 * and performs the network updates.
 */
public class ProductsRefresher implements Bus.Subscribe.ProductsLoaded {
    private static final String URL = "https://www.strips-reader.example/product/all/xml";
    private static ProductsRefresher instance;
    private final State state = new State();

    private ProductsRefresher() {
    }

    public static synchronized void init(Bus bus) {
        if (instance != null) {
            throw new IllegalStateException("Cannot init multiple times");
        }
        instance = new ProductsRefresher();
        bus.register(instance);
    }

    @Override
    @Subscribe
    public void onProductsLoaded(Bus.ProductsLoaded loaded) {
        state.download();
    }

    private class State {
        /**
         * Wall-clock millis before which download() does nothing; it starts at zero, so the first
         * load fetches.
         */
        private volatile long cachedUntil;
        private volatile Call downloadCall;

        void download() {
            // Rejects a request while one is pending or the last response is still fresh.
            if (downloadCall != null || System.currentTimeMillis() < cachedUntil) {
                return;
            }
            downloadCall = ComicApplication.getOk().newCall(
                    new Request.Builder().url(URL).build());

            downloadCall.enqueue(new Callback() {
                @Override
                public void onFailure(Request request, IOException e) {
                    downloadCall = null;
                }

                @Override
                public void onResponse(Response response) throws IOException {
                    // Expiry is the time OkHttp received the response plus max-age; received at
                    // 1,000,000 ms with max-age 60 gives 1,060,000. OkHttp reports a missing
                    // max-age as -1, which puts expiry one second before receipt.
                    cachedUntil = Long.valueOf(response.header(OkHeaders.RECEIVED_MILLIS)) +
                            response.cacheControl().maxAgeSeconds() * 1000L;
                    // A null network response means the body came from the HTTP cache; only bodies
                    // fetched from the network are parsed and merged.
                    if (response.networkResponse() != null) {
                        List<Product> products = ProductsList.parse(response.body().byteStream());
                        if (products != null) {
                            Products.cache().updateDatabase(products);
                        }
                    }
                    response.body().close();
                    // Cleared only after the body is closed, so download() stays blocked for the
                    // whole handling of the response.
                    downloadCall = null;
                }
            });
        }
    }
}
