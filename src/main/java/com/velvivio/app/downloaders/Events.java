package com.velvivio.app.downloaders;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Manages Global event listeners. Use to create and interact
 * with your own events which work across the app.
 *
 * Ensure you store the " " token and use it when unregistering!!
 */
public class Events {

    /**
     * Lazily created by getInstance; every caller shares this one listener list.
     */
    private static Events instance;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Event> events = new ArrayList<>();

    /** Gets the singleton instance */
    public synchronized static Events getInstance() {
        if (instance == null)
            instance = new Events();
        return instance;
    }

    /**
     * @param token Anything. Store it and use it when unregistering. Can be null.
     * @param name The event name to listen to
     * @param listener The listener which should receive the event
     */
    synchronized public void register(@Nullable Object token, @NonNull String name,
                                      @NonNull Listener listener) {
        // A listener is kept at most once per event name; a repeat registration with the same
        // token is ignored, and one with a different token throws.
        for (Event e : events) {
            if (e.name.equals(name) && e.listener == listener) {
                if (e.token != token)
                    throw new IllegalArgumentException("Cannot register the same listener for the same event for different tokens");
                return;
            }
        }
        events.add(new Event(token, name, listener));
    }

    /**
     * Like {@link #register(Object, String, Listener)}, but unregisters
     * itself after the first trigger
     */
    synchronized public void registerOnce(@Nullable Object token, @NonNull String name,
                                      @NonNull Listener listener) {
        // The wrapper is a new object, so it never matches an earlier registration. To cancel it
        // before it fires, unregister by token; the caller's listener object will not match it.
        register(token, name, new Listener() {
            @Override
            public void triggered(@NonNull String eventName) {
                // Removed before delivery, so it is gone even if the listener throws, and a later
                // dispatch of the same name cannot reach it.
                unregisterListener(this);
                listener.triggered(eventName);
            }
        });
    }

    /**
     * It is important to unregister lest you deliver things to objects
     * which are no longer in the UI
     *
     * @param listener We will remove this listener from all events on all tokens
     */
    synchronized public void unregisterListener(@NonNull Listener listener) {
        Iterator<Event> i = events.iterator();
        while (i.hasNext()) {
            if (listener == i.next().listener) {
                i.remove();
            }
        }
    }

    /**
     * It is important to unregister lest you deliver things to objects
     * which are no longer in the UI
     *
     * @param token We will remove all listeners for this token
     */
    synchronized public void unregister(@NonNull Object token) {
        Iterator<Event> i = events.iterator();
        while (i.hasNext()) {
            // Tokens are compared with equals here, but registration matches them by identity.
            // Entries registered with a null token can only be removed through unregisterListener.
            if (token.equals(i.next().token)) {
                i.remove();
            }
        }
    }

    /**
     * Dispatches an event
     *
     * @param name The event name to dispatch
     */
    public void dispatch(@NonNull final String name) {
        // Always posted to the main looper, so listeners run on the main thread after dispatch
        // returns, even when dispatch is called from the main thread.
        mainHandler.post(() -> mainDispatch(name));
    }

    // Synchronize only on the event and not on the events until we finish
    // deliverying. This way we can add and remove listeners during delivery
    private void mainDispatch(@NonNull final String name) {
        List<Event> copy;
        synchronized (this) {
            // Delivery iterates a snapshot. A listener removed during delivery still gets this
            // event if it was in the snapshot, and one added during delivery does not.
            copy = new ArrayList<>(events);
        }
        for (Event e : copy) {
            if (e.name.equals(name))
                e.listener.triggered(name);
        }
    }

    private static class Event {
        @Nullable
        public final Object token;
        @NonNull
        public final String name;
        @NonNull
        public final Listener listener;

        public Event(@Nullable Object token, @NonNull String name, @NonNull Listener listener) {
            this.token = token;
            this.name = name;
            this.listener = listener;
        }
    }

    public interface Listener {
        void triggered(@NonNull String eventName);
    }
}
