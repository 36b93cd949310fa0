/*
 * Registered once on the bus, the refresher reacts to each comics-loaded event by trying a
 * download of the comic list. The try is skipped while a call is in flight or until the freshness
 * time taken from the previous response has passed. A response that came from the network is
 * parsed and handed to Comics.updateDatabase, whose reload posts comics-loaded again; that second
 * event is normally skipped because the freshness time now lies ahead.
 */
package com.velvivio.app.downloaders;

import com.velvivio.app.ComicApplication;
import com.velvivio.app.replacements.Bus;
import com.velvivio.app.xml.ComicsList;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.internal.http.OkHeaders;
import com.squareup.otto.Subscribe;

import java.io.IOException;

/**
 * Downloads the comic list when asked, unless the last response is still fresh.
 */
public class ComicsRefresher implements Bus.Subscribe.ComicsLoaded {
  private static final String URI = "https://www.strip-reader.example/comic/comiclist";

  private static ComicsRefresher instance;

  /**
   * Must run exactly once; a second call throws.
   */
  public static synchronized void init(final Bus bus) {
    if (instance != null) {
      throw new IllegalStateException("Cannot init multiple times");
    }
    instance = new ComicsRefresher();
    bus.register(instance);
  }

  private ComicsRefresher() {}

  @Subscribe @Override
  public void onComicsLoaded(Bus.ComicsLoaded e) {
    state.download();
  }

  private final State state = new State();

  private class State {
    /**
     * Both fields are written on OkHttp's callback thread and read on the thread delivering bus
     * events, hence volatile.
     */
    private volatile long cachedUntil;
    private volatile Call downloadCall;

    void download() {
      if (downloadCall == null && System.currentTimeMillis() >= cachedUntil) {
        // Turned on before the request; each path below turns it off except a successful parse,
        // where the Comics update task does it when it completes.
        ComicApplication.getBus().postComicsDownloading(true);

        downloadCall = ComicApplication.getOk()
            .newCall(new Request.Builder().url(URI).build());

        downloadCall.enqueue(new Callback() {
          @Override
          public void onFailure(Request request, IOException e) {
            // cachedUntil is left as it was, so the next loaded event retries.
            downloadCall = null;

            ComicApplication.getBus().postComicsDownloading(false);
          }

          @Override
          public void onResponse(Response response) throws IOException {
            // The time the response was received plus max-age; with max-age 300 and a receive time
            // of T, downloads are skipped until T + 300,000 ms.
            cachedUntil = Long.valueOf(response.header(OkHeaders.RECEIVED_MILLIS)) +
                (response.cacheControl().maxAgeSeconds() * 1000L);

            // Without a network response the body came from OkHttp's cache, so there is nothing
            // new to apply and only the indicator is turned off.
            if (response.networkResponse() != null) {
              ComicsList.Results results = ComicsList.parse(response.body().byteStream());
              if (results != null && results.comics != null) {
                Comics.cache().updateDatabase(results.comics);
              } else {
                ComicApplication.getBus().postComicsDownloading(false);
              }
            } else {
              ComicApplication.getBus().postComicsDownloading(false);
            }
            response.body().close();
            // Cleared last, after the body is closed, so a new download cannot start while this
            // response is still being handled.
            downloadCall = null;
          }
        });
      }
    }
  }
}
