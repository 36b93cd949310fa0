/*
 * Lazily created singleton over the app's default SharedPreferences, holding an expiry marker and
 * whether the instructions have been seen.
 */
package com.velvivio.app.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.velvivio.app.ComicApplication;

public class Prefs {

    /** Key of the setting that indicates which version expired the app, or -1. */
    private static final String EXPIRED_VERSION           = "expired_version";
    private static final String HAS_SEEN_INSTRUCTIONS     = "has_seen_instructions";

    /**
     * Synchronized so two threads cannot each build an instance; ComicApplication.get() must
     * already return a context on the first call.
     */
    public static synchronized Prefs get() {
        if( instance == null ) {
            instance = new Prefs( ComicApplication.get() );
        }
        return instance;
    }

    private static Prefs instance;

    private final SharedPreferences data;

    private Prefs( Context context ) {
        data = PreferenceManager.getDefaultSharedPreferences( context );
    }

    public boolean isExpired() {
        // Any stored value of 16 or more counts as expired; the default -1 means never marked.
        return data.getInt( EXPIRED_VERSION, -1 ) >= 16;
    }

    public void forceExpired() {
        // apply writes to disk asynchronously, but isExpired sees the new value at once from
        // memory.
        data.edit().putInt( EXPIRED_VERSION, 16 ).apply();
    }

    public boolean hasSeenInstructions() {
        return data.getBoolean( HAS_SEEN_INSTRUCTIONS, false );
    }

    public void setHasSeenInstructions() {
        data.edit().putBoolean( HAS_SEEN_INSTRUCTIONS, true ).apply();
    }
}
