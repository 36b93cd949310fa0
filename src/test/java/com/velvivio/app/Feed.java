package com.velvivio.app;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

/**
 * Starts the feed server of stubs/ once for this JVM, on a copy of its data that a test may
 * change, and waits for the app's asynchronous work.
 */
public final class Feed {
  /** The copy of stubs/feed.xml that the server reads. */
  public static final File DATA = new File("target/test-feed.xml");

  private Feed() {}

  public static synchronized void start() throws Exception {
    if (listening()) {
      return;
    }
    Files.copy(new File(System.getProperty("feed.data")).toPath(), DATA.toPath(),
        StandardCopyOption.REPLACE_EXISTING);
    Process server = new ProcessBuilder("java", "stubs/FeedServer.java", DATA.getPath(),
        System.getProperty("feed.keystore"), "443").inheritIO().start();
    Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
    for (int i = 0; i < 300 && !listening(); i++) {
      Thread.sleep(100);
    }
  }

  private static boolean listening() {
    try (Socket s = new Socket()) {
      s.connect(new InetSocketAddress("127.0.0.1", 443), 200);
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  /** Changes the data that the server reads from now on. */
  public static void write(String data) throws Exception {
    long before = DATA.lastModified();
    Files.write(DATA.toPath(), data.getBytes(StandardCharsets.UTF_8));
    DATA.setLastModified(Math.max(before + 1000, DATA.lastModified()));
  }

  /** Runs the main looper, with the app's threads working beside it, until the condition holds. */
  public static void waitFor(String what, BooleanSupplier condition) {
    long end = System.currentTimeMillis() + 20000;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) {
        fail("Timed out waiting for " + what);
      }
      shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
      try {
        Thread.sleep(20);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
  }
}
