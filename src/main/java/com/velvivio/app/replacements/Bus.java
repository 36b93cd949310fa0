/*
 * Extends Otto's event bus with one typed post method per app event, and each method wraps its
 * arguments in an immutable message class defined below. Loaders, downloaders and the activity
 * base classes call the post methods. Registered objects receive the messages through methods
 * carrying Otto's subscribe annotation, and the nested Subscribe interfaces name one such handler
 * per message type. Only the download-state post checks the calling thread; calls from other
 * threads are routed to the main looper through a private Handler. Several loaded messages also
 * carry helpers that filter and sort their lists for display or look up one item by id.
 */
package com.velvivio.app.replacements;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.velvivio.app.database.Comic;
import com.velvivio.app.database.Episode;
import com.velvivio.app.database.Product;
import com.velvivio.app.database.Year;
import com.velvivio.app.downloaders.Diff;
import com.velvivio.app.filters.EpisodesFilter;
import com.velvivio.app.utils.Utils;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Bus extends com.squareup.otto.Bus
{
    /**
     * The only message code mainHandler recognises; the download flag travels in arg1 as 1 or 0.
     */
    private static final int COMICS_DOWNLOADING = 1;

    /**
     * Bound to the main looper, so handleMessage runs on the main thread and re-enters
     * postComicsDownloading, which then takes the direct post branch because the looper check now
     * matches.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper())
    {
        public void handleMessage(Message message)
        {
            switch (message.what)
            {
                case COMICS_DOWNLOADING:
                    postComicsDownloading (message.arg1 == 1);
                    break;
                default:
                    super.handleMessage (message);
                    break;
            }
        }
    };

    @SuppressLint("HandlerLeak")
    public Bus (String identifier)
    {
        super (identifier);
    }

    //
    // External

    public void postTrimMemory (int level)
    {
        // Receives the platform trim level unchanged from the activity base classes' onTrimMemory.
        post(new TrimMemory (level));
    }

    //
    // Internal

    public void postComicsLoaded (@NonNull List<Comic> comics)
    {
        // Otto hands the message to each handler registered for its type before post returns, so
        // handlers run on the calling thread.
        post(new ComicsLoaded (comics));
    }

    public void postProductsLoaded (@NonNull List<Product> products)
    {
        post(new ProductsLoaded (products));
    }

    public void postYearsLoaded (long comicId, @NonNull List<Year> years)
    {
        post(new YearsLoaded (comicId, years));
    }

    public void postEpisodesLoaded (long comicId, int year, @NonNull List<Episode> episodes)
    {
        post(new EpisodesLoaded (comicId, year, episodes));
    }

    public void postComicsDownloading(boolean currentlyDownloading)
    {
        // Comparing loopers tells whether the caller is on the main thread; a plain background
        // thread has no looper, gets null from myLooper, and so takes the handler branch.
        if (Looper.getMainLooper() == Looper.myLooper())
        {
            post(new ComicsDownloading (currentlyDownloading));
        }
        else
        {
            // The boolean is encoded as arg1 1 or 0 and arg2 is unused; sendToTarget queues the
            // message, so from a background caller the event is posted later on the main thread
            // rather than before this returns.
            mainHandler
                .obtainMessage(COMICS_DOWNLOADING, (currentlyDownloading ? 1 : 0), 0)
                .sendToTarget();
        }
    }

    public void postComicsChanged (@NonNull Diff<Comic> comics)
    {
        post(new ComicsChanged (comics));
    }

    public void postYearsChanged (long comicId, @NonNull Diff<Year> years)
    {
        post(new YearsChanged (comicId, years));
    }

    public void postEpisodesChanged (long comicId, int year, @NonNull Diff<Episode> episodes)
    {
        post (new EpisodesChanged (comicId, year, episodes));
    }

    /**
     * Subscribe interfaces
     */
    public final static class Subscribe
    {
        /**
         * Each interface fixes one handler name; Otto matches handlers by their single parameter
         * type, so that parameter decides which posts reach the method.
         */
        public interface TrimMemory
        {
            @com.squareup.otto.Subscribe
            void onTrimMemory (com.velvivio.app.replacements.Bus.TrimMemory event);
        }

        public interface ComicsLoaded
        {
            @com.squareup.otto.Subscribe
            void onComicsLoaded (com.velvivio.app.replacements.Bus.ComicsLoaded event);
        }

        public interface ProductsLoaded
        {
            @com.squareup.otto.Subscribe
            void onProductsLoaded (com.velvivio.app.replacements.Bus.ProductsLoaded loaded);
        }

        public interface YearsLoaded
        {
            @com.squareup.otto.Subscribe
            void onYearsLoaded (com.velvivio.app.replacements.Bus.YearsLoaded loaded);
        }

        public interface EpisodesLoaded
        {
            @com.squareup.otto.Subscribe
            void onEpisodesLoaded (com.velvivio.app.replacements.Bus.EpisodesLoaded loaded);
        }

        public interface ComicsDownloading
        {
            @com.squareup.otto.Subscribe
            void onComicsDownloading (com.velvivio.app.replacements.Bus.ComicsDownloading downloading);
        }

        public interface ComicsChanged
        {
            @com.squareup.otto.Subscribe
            void onComicsChanged (com.velvivio.app.replacements.Bus.ComicsChanged changed);
        }

        public interface YearsChanged
        {
            @com.squareup.otto.Subscribe
            void onYearsChanged (com.velvivio.app.replacements.Bus.YearsChanged changed);
        }

        public interface EpisodesChanged
        {
            @com.squareup.otto.Subscribe
            void onEpisodesChanged (com.velvivio.app.replacements.Bus.EpisodesChanged changed);
        }
    }

    //
    // Messages

    public final static class TrimMemory
    {
        /**
         * The platform trim level, for example TRIM_MEMORY_COMPLETE when forwarded from
         * onLowMemory.
         */
        public final int level;

        public TrimMemory (int level)
        {
            this.level = level;
        }
    }

    public final static class ComicsLoaded
    {
        @NonNull public final List<Comic> comics;

        public ComicsLoaded(@NonNull List<Comic> comics)
        {
            this.comics = comics;
        }

        @NonNull
        public List<Comic> visibleComicsByName ()
        {
            // Keeps comics whose getShow() is true, then sorts by title with the default-locale
            // Collator so that ordering follows language rules rather than raw character codes.
            List<Comic> result = Utils.filter (comics, c -> c.getShow());
            final Collator c = Collator.getInstance();
            Collections.sort(result, (l, r) -> c.compare(l.getTitle(), r.getTitle()));

            return result;
        }

        @Nullable
        public Comic find (long id)
        {
            // Matches by id and rejects comics whose isHidden() is true; the result is annotated
            // nullable, so callers must handle no match.
            return Utils.find(comics, c -> c.getId() == id && !c.isHidden());
        }

        @Override
        public String toString ()
        {
            // Each visible title is cut to at most 10 characters; Math.min keeps substring in
            // range for shorter titles, e.g. "Abcdefghijklmn" becomes "Abcdefghij" and "Abc" stays
            // whole.
            return "ComicsLoaded [" + TextUtils.join(",", Utils.map(visibleComicsByName (), c -> c.getTitle ().substring(0, Math.min(10, c.getTitle().length()))) ) + "]";
        }
    }

    public final static class ProductsLoaded
    {
        @NonNull public final List<Product> products;

        /**
         * One comic paired with its products, which are already sorted by title.
         */
        public static final class GroupedProducts
        {
            public final Comic comic;
            @NonNull public final List<Product> products;

            public GroupedProducts (Comic comic, @NonNull List<Product> products)
            {
                this.comic = comic;
                this.products = products;
            }
        }

        public ProductsLoaded(@NonNull List<Product> products)
        {
            this.products = products;
        }

        /**
         * Groups products under the given comics and keeps that list's order; products whose comic
         * id matches no listed comic are left out, and comics without products get no group.
         * Example: comics [A id 1, B id 2] with products (2, Zeta), (2, Alpha) and (3, X) give one
         * group, B with [Alpha, Zeta].
         */
        @NonNull
        public List<GroupedProducts> visibleProductsByComicAndName (@NonNull List<Comic> comics)
        {
            List<GroupedProducts> result = new ArrayList<>();
            final Collator c = Collator.getInstance();

            for (Comic comic : comics)
            {
                List<Product> comicProducts = Utils.filter(products, p -> p.getComicId() == comic.getId());
                if (!comicProducts.isEmpty ())
                {
                    // Titles are compared with the same locale Collator used for comics, so
                    // ordering within a group follows the same rules.
                    Collections.sort(comicProducts, (left, right) -> c.compare(left.getTitle(), right.getTitle()));
                    result.add(new GroupedProducts (comic, comicProducts));
                }
            }

            return result;
        }

        @Override
        public String toString ()
        {
            return "ProductsLoaded {count:" + products.size () + "}";
        }
    }

    public final static class YearsLoaded
    {
        @NonNull public final List<Year> years;
        public final long comicId;

        public YearsLoaded (long comicId, @NonNull List<Year> years)
        {
            this.years = years;
            this.comicId = comicId;
        }

        /**
         * Drops years whose count is zero or negative and orders the rest by year value through
         * Utils.compare.
         */
        @NonNull
        public List<Year> nonEmptyYearsByDate ()
        {
            List<Year> copy = Utils.filter(years, y -> y.getCount() > 0);
            Collections.sort(copy, (left, right) -> Utils.compare(left.getYear (), right.getYear ()));
            return copy;
        }

        @Nullable
        public Year find (int year)
        {
            // Searches the full list, so a year with a count of zero is still found here even
            // though nonEmptyYearsByDate omits it.
            return Utils.find(years, y -> y.getYear() == year);
        }

        @Override
        public String toString ()
        {
            return "YearsLoaded {comic:" + comicId + ",years:[" + TextUtils.join (",", Utils.map(nonEmptyYearsByDate (), y -> y.getYear())) + "]}";
        }
    }

    public final static class EpisodesLoaded
    {
        public final int year;
        public final long comicId;
        @NonNull public final List<Episode> episodes;

        public EpisodesLoaded (long comicId, int year, @NonNull List<Episode> episodes)
        {
            this.episodes = episodes;
            this.year = year;
            this.comicId = comicId;
        }

        @Nullable
        public Episode find (long id)
        {
            // Only episodes whose getShow() is true can match, so an episode with this id but
            // hidden gives no result.
            return Utils.find(episodes, e -> e.getId() == id && e.getShow());
        }

        @Override
        public String toString ()
        {
            // Ids appear in the order that EpisodesFilter.visibleByDate returns them.
            return "EpisodesLoaded {comic:" + comicId + ",year:" + year + ",episodes:[" + TextUtils.join (",", Utils.map(EpisodesFilter.visibleByDate (episodes), e -> e.getId())) + "]}";
        }
    }

    public final static class ComicsDownloading
    {
        public final boolean isCurrentlyDownloading;

        public ComicsDownloading (boolean isCurrentlyDownloading)
        {
            this.isCurrentlyDownloading = isCurrentlyDownloading;
        }

        @Override
        public String toString ()
        {
            return "ComicsDownloading{" + "isCurrentlyDownloading=" + isCurrentlyDownloading + '}';
        }
    }

    /**
     * The change messages carry a Diff rather than a full list, along with the comic id and year
     * that scope it where relevant.
     */
    public final static class ComicsChanged
    {
        public final Diff<Comic> diff;

        public ComicsChanged (Diff<Comic> diff)
        {
            this.diff = diff;
        }
    }

    public final static class YearsChanged
    {
        public final long comicId;
        public final Diff<Year> diff;

        public YearsChanged (long comicId, Diff<Year> diff)
        {
            this.comicId = comicId;
            this.diff = diff;
        }
    }

    /**
     * This class is not static, so each instance is tied to the Bus that created it, and code
     * outside Bus needs a Bus instance to construct one.
     */
    public final class EpisodesChanged
    {
        public final long comicId;
        public final int year;
        public final Diff<Episode> diff;

        public EpisodesChanged (long comicId, int year, Diff<Episode> diff)
        {
            this.comicId = comicId;
            this.year = year;
            this.diff = diff;
        }
    }
}
