/*
 * Registered once on the bus, the refresher keeps a state per comic and year and, on each
 * episodes-loaded event, tries to download that year's episodes. The try is skipped while a call
 * is in flight or until the freshness time from the previous response has passed. A network
 * response is parsed with its comic and year and handed to the matching Episodes instance, whose
 * reload posts episodes-loaded again. No downloading indicator is posted for episodes.
 */
package com.velvivio.app.downloaders;

import android.support.v4.util.LongSparseArray;
import android.support.v4.util.SparseArrayCompat;

import com.velvivio.app.ComicApplication;
import com.velvivio.app.database.Episode;
import com.velvivio.app.replacements.Bus;
import com.velvivio.app.xml.EpisodeList;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.internal.http.OkHeaders;
import com.squareup.otto.Subscribe;

import java.io.IOException;
import java.util.List;

/**
 * Downloads a comic's episodes for a year when asked, unless the last response is still fresh.
 */
public class EpisodesRefresher implements Bus.Subscribe.EpisodesLoaded {
  private static EpisodesRefresher instance;

  /**
   * Comic 42 and year 2015 give the path segments 42/2015 followed by the fixed trailing segments.
   */
  private static String getUrl(long comicId, int year) {
    return "https://www.strip-reader.example/comic/episodes/" +
        comicId + "/" + year + "/0/" + 10000;
  }

  /**
   * Must run exactly once; a second call throws.
   */
  public static synchronized void init(final Bus bus) {
    if (instance != null) {
      throw new IllegalStateException("Cannot init multiple times");
    }
    instance = new EpisodesRefresher();
    bus.register(instance);
  }

  /**
   * States are created on first request and kept, so each comic and year keeps its own freshness
   * time and in-flight call.
   */
  private final LongSparseArray<SparseArrayCompat<State>> staleEpisodes = new LongSparseArray<>();

  private EpisodesRefresher() {}

  @Subscribe @Override
  public void onEpisodesLoaded(Bus.EpisodesLoaded e) {
    getState(e.comicId, e.year).download();
  }

  /**
   * Looks up the state by comic, then by year, creating each level when missing.
   */
  private State getState(long comicId, int year) {
    SparseArrayCompat<State> comic = staleEpisodes.get(comicId);
    if (comic == null) {
      comic = new SparseArrayCompat<>();
      staleEpisodes.put(comicId, comic);
    }
    State s = comic.get(year);
    if (s == null) {
      s = new State(comicId, year);
      comic.put(year, s);
    }
    return s;
  }

  private class State {
    /**
     * Written on OkHttp's callback thread and read on the thread delivering bus events, hence
     * volatile.
     */
    private volatile long cachedUntil;
    private volatile Call downloadCall;

    final long comicId;
    final int year;

    private State(long comicId, int year) {
      this.comicId = comicId;
      this.year = year;
    }

    void download() {
      // Because each comic and year has its own state, two years of one comic can download at the
      // same time.
      if (downloadCall == null && System.currentTimeMillis() >= cachedUntil) {
        downloadCall = ComicApplication.getOk()
            .newCall(new Request.Builder().url(getUrl(comicId, year)).build());

        downloadCall.enqueue(new Callback() {
          @Override
          public void onFailure(Request request, IOException e) {
            // cachedUntil is unchanged, so the next loaded event retries.
            downloadCall = null;
          }

          @Override
          public void onResponse(Response response) throws IOException {
            // Received time plus max-age; a max-age of 60 with receive time T skips downloads
            // until T + 60,000 ms.
            cachedUntil = Long.valueOf(response.header(OkHeaders.RECEIVED_MILLIS)) +
                (response.cacheControl().maxAgeSeconds() * 1000L);

            // A response served only from OkHttp's cache brings nothing new to apply.
            if (response.networkResponse() != null) {
              List<Episode> freshEpisodes = EpisodeList.parse(response.body().byteStream(), comicId, year);
              // A null parse result leaves the stored episodes as they are.
              if (freshEpisodes != null) {
                Episodes.cache(comicId, year).updateDatabase(freshEpisodes);
              }
            }
            response.body().close();
            // Cleared after the body is closed, so no new download starts while this one is being
            // handled.
            downloadCall = null;
          }
        });
      }
    }

    @Override
    public String toString() {
      return "EpisodesRefresher$State<" + hashCode() + "> {" +
          "comicId=" + comicId +
          ",year=" + year +
          "}";
    }
  }
}
