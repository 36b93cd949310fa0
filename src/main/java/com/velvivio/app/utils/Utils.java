package com.velvivio.app.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

public class Utils {

    public interface Mapper<In, Out> {
        Out map( In in );
    }

    public interface Filter<T> {
        boolean accept( T value );
    }

    public interface IntFilter {
        boolean call( int value );
    }

    /**
     * Returns the first non-null argument, or null if none.
     *
     * @param args The candidates to check.
     * @return The first non-null argument, or null.
     */
    public static <Type> Type firstNotNull( Type... args ) {
        for( Type candidate : args ) {
            if( candidate != null ) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * Always checked, unlike the assert statement, which depends on runtime flags.
     */
    public static void ASSERT( boolean cond, String errorMessage ) {
        if( !cond ) {
            throw new AssertionError( errorMessage );
        }
    }

    public interface Assertable {
        boolean call();
    }

    /**
     * The condition is always evaluated before the check; the message is used only if it fails.
     */
    public static void ASSERT( String errorMessage, Assertable assertion ) {
        ASSERT( assertion.call(), errorMessage );
    }

    /**
     * Bounds a value to be inside (inclusive) bounds.
     *
     * <p>Example:
     *
     * <pre>
     * size = bounded( 0,
     *                 normalize( input - 10, 100 ),
     *                 data.length - 1 )
     * </pre>
     *
     * @param min The minimum bound (inclusive).
     * @param actual The actual value.
     * @param max The maximum bound (inclusive).
     * @return The actual value if it is within the bounds, min if value < min,
     * and max if value > max.
     */
    public static <T extends Comparable<T>> T bounded( T min, T actual, T max ) {
        // Inverted bounds are rejected before clamping; equal bounds always return that value.
        // Example: bounded(0, 15, 10) is 10 and bounded(0, -3, 10) is 0.
        if( min.compareTo( max ) > 0 ) {
            throw new IllegalArgumentException( "min > max: "
                    + min.toString() + " > " + max.toString() );
        }

        boolean tooSmall = actual.compareTo( min ) < 0;

        if( tooSmall ) {
            return min;
        }

        boolean tooLarge = actual.compareTo( max ) > 0;

        if( tooLarge ) {
            return max;
        }

        return actual;
    }

    /**
     * Compares two objects.
     *
     * @param lhs The first object.
     * @param rhs The second object.
     * @return A negative value, zero, or a positive value, depending on whether
     * the first object is less than, equal to, or greater than the second object.
     *
     * @see #compareNullGreater(boolean, Comparable, Comparable)
     */
    public static <T extends Comparable<T>> int compare( T lhs, T rhs ) {
        // A null lhs throws. Use compareNullGreater when either value may be null.
        return lhs.compareTo( rhs );
    }

    /**
     * Compares two objects. Either may be {@code null}.
     *
     * @param nullGreater If true, a {@code null} sorts after the other object; if false,
     *                    before it.
     * @param lhs An object, possibly null.
     * @param rhs The other object, possibly null.
     * @return 0 if both are {@code null}, -1 or 1 if only one is {@code null},
     * otherwise the result of {@link #compare(Comparable, Comparable)}.
     */
    public static <T extends Comparable<T>> int compareNullGreater( boolean nullGreater,
                                                                    T lhs,
                                                                    T rhs ) {
        if( lhs == null && rhs == null ) {
            return 0;
        }
        else if( lhs == null ) {
            // Example: compareNullGreater(true, null, "a") is 1, so with nullGreater true a null
            // lhs sorts last.
            return nullGreater ? 1 : -1;
        }
        else if( rhs == null ) {
            return nullGreater ? -1 : 1;
        }
        else {
            return compare( lhs, rhs );
        }
    }

    /**
     * Tests objects for equivalence.
     *
     * @param lhs An object.
     * @param rhs Another object.
     * @return Whether the two objects are equivalent, considering null as
     * equivalent to other null objects.
     */
    public static <T> boolean equal(T lhs, T rhs) {
        // The same reference, including both null, is equal without calling equals().
        if (lhs == rhs)
            return true;

        if (lhs == null || rhs == null)
            return false;

        return lhs.equals( rhs );
    }

    public static <In, Out> List<Out> map( List<In> in,
                                           Mapper<In, Out> mapper ) {
        // Presized to the input. The result keeps the input's order and length, including any null
        // results from the mapper.
        List<Out> result = new ArrayList<Out>( in.size() );

        for( In i : in ) {
            result.add( mapper.map( i ) );
        }

        return result;
    }

    public static <T> List<T> filter( Iterable<T> in,
                                      Filter<T> filter ) {
        // Keeps input order. The result is empty, never null, when nothing is accepted.
        List<T> results = new ArrayList<T>();

        for( T i : in ) {
            if( filter.accept( i ) ) {
                results.add( i );
            }
        }

        return results;
    }

    public static <T> List<T> filter( T[] in, Filter<T> filter ) {
        List<T> results = new ArrayList<T>();

        for( T i : in ) {
            if( filter.accept( i ) ) {
                results.add( i );
            }
        }

        return results;
    }

    /**
     * Returns null both when nothing matches and when the matching element is itself null.
     */
    public static <T> T find( Iterable<T> in, Filter<T> filter ) {
        for( T i : in ) {
            if( filter.accept( i ) ) {
                return i;
            }
        }

        return null;
    }

    /**
     * Calculate appropriate memory cache with a given ratio.
     *
     * <p>For example,
     *
     * <ul>
     *     <li><code>calculateMemoryCacheSize( context, 8 )</code> will
     *     allocate 1/8 of the VM memory accessible to the app, in bytes.</li>
     *
     *     <li><code>calculateMemoryCacheSize( context, 2 ) </code> will allocate
     *     1/2 of memory.</li>
     * </ul>
     *
     * @param context The context to get {@link ActivityManager}.
     * @param sizeRatio The ratio of the memory size to the VM memory.
     * @return An appropriate memory cache size.
     */
    public static int calculateMemoryCacheSize( Context context, int sizeRatio ) {
        ActivityManager am = ( ActivityManager )
                context.getSystemService( Context.ACTIVITY_SERVICE );

        // Memory class is in megabytes.
        int memoryClass = am.getMemoryClass();
        boolean largeHeap = ( context.getApplicationInfo().flags &
                ApplicationInfo.FLAG_LARGE_HEAP ) != 0;

        // The large limit applies only when the app requests a large heap and the API level is 11
        // or higher, where getLargeMemoryClass exists.
        if( largeHeap && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ) {
            memoryClass = am.getLargeMemoryClass();
        }

        // Example: memoryClass 64 and ratio 8 give 64 * 1048576 / 8 = 8388608 bytes. The product
        // is computed as an int before dividing, so memoryClass must stay below 2048. A ratio of 0
        // throws ArithmeticException.
        return 1024 * 1024 * memoryClass / sizeRatio;
    }

}
