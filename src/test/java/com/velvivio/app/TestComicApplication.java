package com.velvivio.app;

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

/**
 * Robolectric starts this in place of ComicApplication for every test. A phone creates the
 * application once per process, but Robolectric creates one per test in the same process, so the
 * process-wide singletons of the last test are dropped first; then the app starts as it is.
 */
public class TestComicApplication extends ComicApplication {
  @Override public void onCreate() {
    Object[][] singletons = {
        {ComicsRefresher.class, "instance"}, {EpisodesRefresher.class, "instance"},
        {YearsRefresher.class, "instance"}, {ProductsRefresher.class, "instance"},
        {ComicApplication.class, "dao"}, {Comics.class, "cached"}, {Products.class, "cached"},
        {Years.class, "cached"}, {Episodes.class, "cached"}, {Events.class, "instance"},
        {Prefs.class, "instance"}, {Picasso.class, "singleton"}};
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
    super.onCreate();
  }
}
