/*
 * Fragment-capable base activity that joins the shared application bus from onStart to onStop
 * unless a subclass opts out, and posts memory pressure callbacks as TrimMemory events.
 */
package com.velvivio.app.replacements;

import android.annotation.TargetApi;
import android.content.ComponentCallbacks2;
import android.os.Build;

import com.velvivio.app.ComicApplication;

public abstract class FragmentActivity extends android.support.v4.app.FragmentActivity
{
    /**
     * Returning false skips both register and unregister, so the subclass must manage its own bus
     * registration.
     */
    protected boolean shouldManageBusAutomatically()
    {
        return true;
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        if (shouldManageBusAutomatically ())
        {
            ComicApplication.getBus().register(this);
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        if (shouldManageBusAutomatically ())
        {
            ComicApplication.getBus().unregister(this);
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        ComicApplication.getBus().postTrimMemory(level);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public void onLowMemory() {
        super.onLowMemory();
        // Low memory is mapped to TRIM_MEMORY_COMPLETE and routed through onTrimMemory, so only
        // one TrimMemory event is posted.
        onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_COMPLETE);
    }
}
