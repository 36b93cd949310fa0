package com.localytics.android;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Localytics session (not served): it opens and closes with the activities and
 * sends nothing.
 */
public class LocalyticsAmpSession {
    private final Context context;

    public LocalyticsAmpSession(Context context) {
        this.context = context.getApplicationContext();
    }

    void open() {
        Log.d("Localytics", "Session opened for " + context.getPackageName());
    }

    void close() {
        Log.d("Localytics", "Session closed");
    }
}
