/*
 * Static pass-throughs that send exceptions and log messages to the Crashlytics SDK.
 */
package com.velvivio.app.replacements;

public class Crashlytics
{
    public static void logException(Throwable error)
    {
        com.crashlytics.android.Crashlytics.logException(error);
    }

    public static void log(String message)
    {
        com.crashlytics.android.Crashlytics.log (message);
    }
}
