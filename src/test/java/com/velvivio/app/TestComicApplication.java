package com.velvivio.app;

import android.os.AsyncTask;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.picasso.Picasso;
import com.velvivio.app.downloaders.Comics;
import com.velvivio.app.downloaders.ComicsRefresher;
import com.velvivio.app.downloaders.Episodes;
import com.velvivio.app.downloaders.EpisodesRefresher;
import com.velvivio.app.downloaders.Events;
import com.velvivio.app.downloaders.Products;
import com.velvivio.app.downloaders.ProductsRefresher;
import com.velvivio.app.downloaders.Years;
import com.velvivio.app.downloaders.YearsRefresher;
import com.velvivio.app.utils.Prefs;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Robolectric starts this in place of ComicApplication for every test. A phone creates the
 * application once per process, but Robolectric creates one per test in the same process, so the
 * last test's background work is let finish and its process-wide singletons are dropped first;
 * then the app starts as it is.
 */
public class TestComicApplication extends ComicApplication {
  @Override public void onCreate() {
    try {
      Field ok = ComicApplication.class.getDeclaredField("okClient");
      ok.setAccessible(true);
      OkHttpClient last = (OkHttpClient) ok.get(null);
      ThreadPoolExecutor calls = last == null ? null
          : (ThreadPoolExecutor) last.getDispatcher().getExecutorService();
      ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
      for (int i = 0; i < 200 && (tasks.getActiveCount() > 0
          || (calls != null && calls.getActiveCount() > 0)); i++) {
        Thread.sleep(50);
      }
    } catch (ReflectiveOperationException | InterruptedException e) {
      throw new AssertionError(e);
    }
    reset(SINGLETONS);
    super.onCreate();
    // A late answer to the last test may have opened that test's database again meanwhile.
    reset(new Object[][] {{ComicApplication.class, "dao"}});
  }

  private static final Object[][] SINGLETONS = {
      {ComicsRefresher.class, "instance"}, {EpisodesRefresher.class, "instance"},
      {YearsRefresher.class, "instance"}, {ProductsRefresher.class, "instance"},
      {ComicApplication.class, "dao"}, {Comics.class, "cached"}, {Products.class, "cached"},
      {Years.class, "cached"}, {Episodes.class, "cached"}, {Events.class, "instance"},
      {Prefs.class, "instance"}, {Picasso.class, "singleton"}};

  private static void reset(Object[][] singletons) {
    try {
      for (Object[] s : singletons) {
        Field f = ((Class<?>) s[0]).getDeclaredField((String) s[1]);
        f.setAccessible(true);
        if (f.get(null) instanceof Map) {
          ((Map<?, ?>) f.get(null)).clear();
        } else {
          f.set(null, null);
        }
      }
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
  }
}
