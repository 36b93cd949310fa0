/*
 * Shows one comic episode's image as a page in a pager, using records that arrive as bus events
 * after the cache loads. onCreate copies the ids that newInstance stored in the arguments; onStart
 * asks the comic, year and episode caches to load. The events then fill in the fields: the
 * matching episode starts the Picasso download, and the comic sets the zoom limit. Once the image
 * is drawn and this page is current, an unread episode is marked read and reported to the host
 * activity. A failed download inflates an error view whose retry button starts the download again.
 */
package com.velvivio.app.comic;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Point;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.ProgressBar;

import com.velvivio.app.Fragment;
import com.velvivio.app.R;
import com.velvivio.app.database.Comic;
import com.velvivio.app.database.Episode;
import com.velvivio.app.database.Year;
import com.velvivio.app.downloaders.Comics;
import com.velvivio.app.downloaders.Episodes;
import com.velvivio.app.downloaders.Years;
import com.velvivio.app.replacements.Bus;
import com.velvivio.app.utils.Utils;
import com.velvivio.app.views.PixelyImageView;
import com.velvivio.app.views.ZoomingImageView;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

@SuppressWarnings("unused")
public class ComicFragment extends Fragment implements ComicPagerFragment.PageableFragment,
        Bus.Subscribe.ComicsLoaded, Bus.Subscribe.EpisodesLoaded, Bus.Subscribe.YearsLoaded {
    /**
     * Each key is prefixed with the fully qualified class name so it stays distinct from other
     * entries in the same arguments bundle.
     */
    private static final String COMIC_ID = ComicFragment.class.getName() + ".comic_id";
    private static final String EPISODE_ID = ComicFragment.class.getName() + ".episode_id";
    private static final String YEAR = ComicFragment.class.getName() + ".year";

    /**
     * episode, year and comic stay null until a matching bus event arrives, and nothing here
     * resets them.
     */
    Episode episode;
    Button retry;
    ProgressBar spinner;
    /**
     * stubRoot stays null until the first download error inflates the error stub, which is why the
     * Picasso callbacks test it.
     */
    ViewGroup root, stubRoot;
    private Year year;
    private Comic comic;
    private ZoomingImageView image;
    private long comicId, episodeId;
    private int yearNum;

    public static ComicFragment newInstance(Activity parent, long comicId, long episodeId, int year, boolean isChild) {
        // The host is checked here because getParentActivity and the view listeners cast
        // getActivity() to ParentActivity without checking.
        Utils.ASSERT(parent instanceof ParentActivity, "Parent activity must implement ParentActivity interface");

        ComicFragment fragment = new ComicFragment();
        Bundle args = new Bundle();
        setIsChild(args, isChild);
        putArgs(args, comicId, episodeId, year);

        fragment.setArguments(args);
        return fragment;
    }

    private static void putArgs(Bundle bundle, long comicId, long episodeId, int year) {
        bundle.putLong(COMIC_ID, comicId);
        bundle.putLong(EPISODE_ID, episodeId);
        bundle.putInt(YEAR, year);
    }

    /**
     * Reads the arguments directly, so it gives the right id even before onCreate has copied it
     * into a field.
     */
    public long getEpisodeId() {
        return getArguments().getLong(EPISODE_ID);
    }

    final ParentActivity getParentActivity() {
        return ((ParentActivity)getActivity());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle b = getArguments();
        comicId = b.getLong(COMIC_ID);
        episodeId =b.getLong(EPISODE_ID);
        yearNum = b.getInt(YEAR);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The three loads report back through the handlers below, which drop events for another
        // comicId or yearNum.
        Comics.cache().load();
        Years.cache(comicId).load();
        Episodes.cache(comicId, yearNum).load();
    }

    @Override
    public void onSelected() {
        // The image may still be downloading when the page is selected; in that case onSuccess in
        // displayImage does the same marking and reporting once the image lands.
        if (episode != null && image.getDrawable() != null) {
            if (episode.getRead() == null) {
                Episodes.markAsRead(episode);
            }

            getParentActivity().onEpisodeDisplayed(episode);
        }
    }

    /**
     * Only the retry button calls this, and that button exists only after onError has inflated
     * stubRoot.
     */
    public void retryImageDownload() {
        spinner.setVisibility(View.VISIBLE);
        stubRoot.setVisibility(View.GONE);

        displayImage();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = (ViewGroup)inflater.inflate(R.layout.fragment_comic, container, false);
        spinner = (ProgressBar)root.findViewById(R.id.spinner);
        image = (ZoomingImageView)root.findViewById(R.id.image);
        image.setOnClickListener(view -> ((ParentActivity) getActivity()).imageClicked());
        // Returning true consumes the long press.
        image.setOnLongClickListener(view -> {
            showAltText();
            return true;
        });
        image.setOnChangedFrameListener(view -> ((ParentActivity)getActivity()).onChangedFrame());
        return root;
    }

    private void showAltText() {
        // No dialog appears before the episode has loaded or when its alt text is empty.
        if (episode != null && !TextUtils.isEmpty(episode.getAltText())) {
            new AlertDialog.Builder(getActivity())
                    .setMessage(episode.getAltText())
                    .setNeutralButton(android.R.string.ok, null)
                    .show();
        }
    }

    @SuppressWarnings("unused")
    private void displayImage() {
        Picasso.with(getActivity()).load(episode.getImageUri()).noFade().into(image, new Callback() {
            @Override
            public void onSuccess() {
                spinner.setVisibility(View.GONE);

                if (stubRoot != null) {
                    stubRoot.setVisibility(View.GONE);
                }

                // A download that finishes on a page that is not current or not resumed is not
                // marked or reported; onSelected does this later when the page is shown.
                if (isResumed() && getParentActivity().isCurrentEpisode(episode)) {
                    if (episode.getRead() == null) {
                        Episodes.markAsRead(episode);
                    }

                    getParentActivity().onEpisodeDisplayed(episode);
                }
            }

            @Override
            public void onError() {
                spinner.setVisibility(View.GONE);

                // A ViewStub can be inflated only once, so the first error inflates it and wires
                // up retry, and later errors just make it visible again.
                if (stubRoot == null) {
                    ViewStub stub = (ViewStub)root.findViewById(R.id.error_stub);
                    stubRoot = (ViewGroup)stub.inflate();
                    retry = (Button)stubRoot.findViewById(R.id.retry);
                    retry.setOnClickListener(v -> retryImageDownload());

                    ((PixelyImageView) stubRoot.findViewById(R.id.error_icon))
                            .setResource(R.drawable.broken_image);
                } else {
                    stubRoot.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    // Rough check whether decoding an image of the given size could exceed the available heap.
    private boolean mightExceedMemory(Point size) {
        long expectedMem = size.x * size.y * 32;
        Runtime rt = Runtime.getRuntime();
        // Counts the unused part of the heap already allocated plus the room the heap can still
        // grow before reaching maxMemory.
        long free = rt.freeMemory() + (rt.maxMemory() - rt.totalMemory());
        // Keeps a 20% margin: a 1000 by 800 size gives an expected 25,600,000, so the result is
        // true whenever less than 30,720,000 is free.
        return free < expectedMem * 1.2;
    }

    @Override
    public String toString() {
        return "ComicFragment{" +
                "yearNum=" + yearNum +
                ", comicId=" + comicId +
                ", episodeId=" + episodeId +
                '}';
    }

    @Subscribe
    @Override
    public void onComicsLoaded(Bus.ComicsLoaded e) {
        Comic found = e.find(comicId);
        if (found != null) {
            comic = found;
            // The zoom limit is applied only when this fragment's comic is in the event; other
            // events leave the current limit unchanged.
            image.setMaxZoom(comic.getZoom());
        }
    }

    @Subscribe
    @Override
    public void onEpisodesLoaded(Bus.EpisodesLoaded e) {
        // Because the episode is null only until the first match, the image download starts at
        // most once from here; later events are ignored.
        if (episode == null && e.comicId == comicId && e.year == yearNum) {
            Episode found = e.find(episodeId);
            if (found != null) {
                episode = found;
                image.setFocusRects(episode.getFocus());
                displayImage();
            }
        }
    }

    @Subscribe
    @Override
    public void onYearsLoaded(Bus.YearsLoaded e) {
        // Like the episode, the year is taken only from the first event that contains it.
        if (year == null && e.comicId == comicId) {
            Year found = e.find(yearNum);
            if (found != null) {
                year = found;
            }
        }
    }

    /**
     * Callbacks the host activity must provide; the image listeners, onSelected and the download
     * callback call them.
     */
    public interface ParentActivity {
        void imageClicked();
        boolean isCurrentEpisode(Episode episode);
        void onEpisodeDisplayed(Episode episode);
        void onChangedFrame();
    }
}
