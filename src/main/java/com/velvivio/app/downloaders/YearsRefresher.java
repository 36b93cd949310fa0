/*
 * Fetches the episode count list for a comic over HTTP whenever years for that comic are posted as
 * loaded, and hands a parsed list to Years for the same comic. init() must be called once to
 * register the single instance on the bus; a second call throws. Each comic id gets its own State,
 * so pending calls and cache expiry are tracked separately per comic, with one call in flight per
 * comic.
 */
package com.velvivio.app.downloaders;

import android.support.v4.util.LongSparseArray;

import com.velvivio.app.ComicApplication;
import com.velvivio.app.database.Year;
import com.velvivio.app.replacements.Bus;
import com.velvivio.app.xml.YearList;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.internal.http.OkHeaders;
import com.squareup.otto.Subscribe;

import java.io.IOException;
import java.util.List;

/**
 * A Hidden subscriber that listens for Years load messages
 * and performs the network updates. Can handle multiple
 * comics at once.
 */
public class YearsRefresher implements Bus.Subscribe.YearsLoaded {
    private static YearsRefresher instance;
    /**
     * Keyed by comic id; entries are created on first use and never removed.
     */
    private final LongSparseArray<State> years = new LongSparseArray<>();

    private YearsRefresher() {
    }

    private static String getUrl(long comicId) {
        return "https://www.strips-reader.example/comic/episodecount/" + comicId + "/xml";
    }

    public static synchronized void init(Bus bus) {
        if (instance != null) {
            throw new IllegalStateException("Cannot init multiple times");
        }
        instance = new YearsRefresher();
        bus.register(instance);
    }

    @Override
    @Subscribe
    public void onYearsLoaded(Bus.YearsLoaded loaded) {
        // The comic id carried by the message picks which State fetches.
        getState(loaded.comicId).download();
    }

    /**
     * Returns the stored State for the comic or creates and keeps one, so later messages reuse its
     * pending call and expiry.
     */
    private State getState(long comicId) {
        State s = years.get(comicId);
        if (s == null) {
            s = new State(comicId);
            years.put(comicId, s);
        }
        return s;
    }

    private class State {

        final long comicId;
        private volatile long cachedUntil;
        private volatile Call downloadCall;

        State(long comicId) {
            this.comicId = comicId;
        }

        void download() {
            // A repeat message for the same comic is ignored while its call is pending or its
            // max-age window is open; other comics are unaffected.
            if (downloadCall != null || System.currentTimeMillis() < cachedUntil) {
                return;
            }
            downloadCall = ComicApplication.getOk().newCall(
                    new Request.Builder().url(getUrl(comicId)).build());

            downloadCall.enqueue(new Callback() {
                @Override
                public void onFailure(Request request, IOException e) {
                    downloadCall = null;
                }

                @Override
                public void onResponse(Response response) throws IOException {
                    // Expiry is receive time plus max-age in millis; received at 2,000,000 ms with
                    // max-age 300 gives 2,300,000.
                    cachedUntil = Long.valueOf(response.header(OkHeaders.RECEIVED_MILLIS)) +
                            response.cacheControl().maxAgeSeconds() * 1000L;
                    // Bodies served from the HTTP cache are neither parsed nor merged.
                    if (response.networkResponse() != null) {
                        // Parsed with this State's comic id and handed to the Years instance for
                        // that same id.
                        List<Year> freshYears = YearList.parse(response.body().byteStream(), comicId);
                        if (freshYears != null) {
                            Years.cache(comicId).updateDatabase(freshYears);
                        }
                    }
                    response.body().close();
                    // Cleared last so download() for this comic stays blocked until the body is
                    // closed.
                    downloadCall = null;
                }
            });
        }

        @Override
        public String toString() {
            // Combines the identity hash with the comic id so that States for the same comic can
            // be told apart.
            return "YearsRefresher$State<" +
                    hashCode() + ">{" +
                    "comicId=" + comicId +
                    "}";
        }
    }
}
