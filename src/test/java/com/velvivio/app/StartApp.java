package com.velvivio.app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The app's start under Robolectric, its host here (the README's start command): the feed server
 * answers, ComicApplication and MainActivity start as on a phone, and once the comics list is
 * filled from the feed, what the screen shows is printed and drawn to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
  @Test public void start() throws Exception {
    Feed.start();
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    ListView list = (ListView) activity.findViewById(R.id.comicsList);
    Feed.waitFor("the comics from the feed and their banners", () -> {
      boolean banners = list.getChildCount() > 0;
      for (int i = 0; i < list.getChildCount(); i++) {
        banners &= ((ImageView) list.getChildAt(i).findViewById(R.id.banner)).getDrawable() != null;
      }
      return banners && activity.findViewById(R.id.updating_spinner).getVisibility() == View.GONE;
    });

    View header = activity.getSupportActionBar().getCustomView();
    System.out.println("Header: " + ((TextView) header.findViewById(R.id.show_all)).getText()
        + " | " + ((TextView) header.findViewById(R.id.show_favorites)).getText());
    for (int i = 0; i < list.getChildCount(); i++) {
      View row = list.getChildAt(i);
      System.out.println("Row: " + ((TextView) row.findViewById(R.id.title)).getText()
          + (row.findViewById(R.id.updates).getVisibility() == View.VISIBLE ? "  (updates)" : "  (no updates)"));
    }

    View screen = activity.getWindow().getDecorView();
    Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
    screen.draw(new Canvas(bitmap));
    try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("Screen saved to target/screen.png");
  }
}
