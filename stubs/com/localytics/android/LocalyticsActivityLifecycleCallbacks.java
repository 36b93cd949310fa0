/*
 * Opens the session whenever an activity resumes, closes it whenever one pauses, and ignores other
 * events.
 */
package com.localytics.android;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Stand-in for the Localytics lifecycle callbacks (not served): a resumed activity opens the
 * session and a paused one closes it.
 */
public class LocalyticsActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
    private final LocalyticsAmpSession session;

    public LocalyticsActivityLifecycleCallbacks(LocalyticsAmpSession session) {
        this.session = session;
    }

    @Override public void onActivityResumed(Activity activity) {
        session.open();
    }

    @Override public void onActivityPaused(Activity activity) {
        session.close();
    }

    @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
    @Override public void onActivityStarted(Activity activity) {}
    @Override public void onActivityStopped(Activity activity) {}
    @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
    @Override public void onActivityDestroyed(Activity activity) {}
}
