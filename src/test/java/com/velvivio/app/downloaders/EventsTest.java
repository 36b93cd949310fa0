/*
 * Checks that Events.register accepts a repeat from the same token without adding the listener
 * twice, and throws for a different token.
 */
package com.velvivio.app.downloaders;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

@RunWith(RobolectricTestRunner.class)
public class EventsTest {
  /** The same token again is a harmless repeat; a different token throws. */
  @Test public void registeringAgainChecksTheToken() {
    Events events = new Events();
    Object token = new Object();
    // A one-slot array gives the lambda a counter it can increment.
    int[] calls = {0};
    Events.Listener listener = name -> calls[0]++;
    events.register(token, "comic changed", listener);
    events.register(token, "comic changed", listener);
    events.dispatch("comic changed");
    // Dispatch runs through the main looper, so idling it delivers the event; a count of one shows
    // the repeat registration added nothing.
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(1, calls[0]);
    try {
      events.register(new Object(), "comic changed", listener);
      fail("A second token was accepted");
    } catch (IllegalArgumentException expected) {
    }
  }
}
