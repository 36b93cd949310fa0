package com.crashlytics.android;

import android.util.Log;

/**
 * Stand-in for Crashlytics (not served): what it is given goes to the Android log, nowhere else.
 */
public class Crashlytics {
    private static final String TAG = "Crashlytics";

    public Crashlytics() {
    }

    public static void log(String message) {
        Log.i(TAG, String.valueOf(message));
    }

    public static void logException(Throwable error) {
        Log.w(TAG, "Logged exception", error);
    }
}
