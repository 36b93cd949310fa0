/*
 * Hands out per-thread date formatters, because SimpleDateFormat is not thread-safe; each thread
 * lazily builds its own on first get. Patterns use Locale.US, except the numeric part of
 * getDayYMD, which follows the device's date format setting through ComicApplication's context.
 */
package com.velvivio.app.utils;

import com.velvivio.app.ComicApplication;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtils {
    private static final ThreadLocal<SimpleDateFormat> ymd
            = new ThreadLocal<SimpleDateFormat>() {
        @Override
        protected SimpleDateFormat initialValue() {
            return new SimpleDateFormat( "yyyy-MM-dd", Locale.US );
        }
    };

    private static final ThreadLocal<Formattable> day_ymd
            = new ThreadLocal<Formattable>() {
        @Override
        protected Formattable initialValue() {
            // The weekday name is always English, while nums follows the user's chosen date order.
            final SimpleDateFormat day = new SimpleDateFormat( "EEE", Locale.US );
            final java.text.DateFormat nums
                    = android.text.format.DateFormat.getDateFormat( ComicApplication.get() );
            return new Formattable() {
                @Override
                public String format( Date date ) {
                    // Joins the two with one space, e.g. "Mon " followed by the device's short
                    // numeric date.
                    return day.format( date ) + " " + nums.format( date );
                }
            };
        }
    };

    private static final ThreadLocal<SimpleDateFormat> mon
            = new ThreadLocal<SimpleDateFormat>() {
        @Override
        protected SimpleDateFormat initialValue() {
            return new SimpleDateFormat( "MMM", Locale.US );
        }
    };

    public static SimpleDateFormat getYMD() {
        return ymd.get();
    }

    public static Formattable getDayYMD() {
        return day_ymd.get();
    }

    public static SimpleDateFormat getMon() {
        return mon.get();
    }

    public static interface Formattable {
        String format( Date date );
    }
}
