/*
 * Shows one comic full screen by stacking an ads fragment and a ComicPagerFragment in the same
 * container, and passes image clicks, frame changes and touch begin/end on to the pager. The
 * screen is kept on while the activity is started, until ten minutes pass with no new episode
 * selected. The Comic object arrives only through onComicsLoaded, matched against the id from the
 * intent. Once it is known, displaying an episode marks the comic's updates as seen when the
 * latest seen id differs from the latest id. onCreate must set up root and mainHandler before
 * onStart uses them.
 */
package com.velvivio.app.comic;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MotionEventCompat;
import android.view.MotionEvent;
import android.view.View;

import com.velvivio.app.AdsFragment;
import com.velvivio.app.R;
import com.velvivio.app.database.Comic;
import com.velvivio.app.database.Episode;
import com.velvivio.app.downloaders.Comics;
import com.velvivio.app.replacements.Bus;
import com.velvivio.app.replacements.FragmentActivity;
import com.velvivio.app.utils.Utils;
import com.squareup.otto.Subscribe;

import java.util.Date;

public class ComicActivity extends FragmentActivity implements ComicPagerFragment.ParentActivity,
        ComicFragment.ParentActivity, Bus.Subscribe.ComicsLoaded {

    /**
     * 1000 ms × 60 × 10 = 600000 ms, which is ten minutes.
     */
    private static final int KEEP_AWAKE_TIMEOUT = 1000 * 60 * 10;

    private static final String CHILD_ARGS = ComicActivity.class.getName() + ".child_args";
    private static final String COMIC_ID = ComicActivity.class.getName() + ".comic_id";
    private static final String SHOW_INSTRUCTIONS = ComicActivity.class.getName() + ".show_instructions";

    private ComicPagerFragment pager;
    private Episode currentEpisode;
    private View root;
    private Handler mainHandler;
    private Comic comic;
    private long comicId;
    /**
     * Posted on mainHandler and pushed back by refreshKeepAwake. It only clears the flag that
     * onStart sets.
     */
    private final Runnable disableKeepAwake = () -> {
        root.setKeepScreenOn(false);
    };

    /**
     * Whether to show the instructions is decided when the intent is built, not when the activity
     * opens.
     */
    public static Intent newIntent(Context context, long comicId, long viewEpisodeId, Date viewEpisodeDate) {
        Intent i = new Intent(context, ComicActivity.class);
        Bundle childArgs = ComicPagerFragment.makeArgs(comicId, viewEpisodeId, viewEpisodeDate);
        i.putExtra(CHILD_ARGS, childArgs);
        i.putExtra(COMIC_ID, comicId);
        i.putExtra(SHOW_INSTRUCTIONS, InstructionsActivity.shouldShow());
        return i;
    }

    @Override
    public void imageClicked() {
        pager.imageClicked();
    }

    @Override
    public void onEpisodeSelected(Episode episode) {
        currentEpisode = episode;
        refreshKeepAwake();
    }

    @Override
    public boolean isCurrentEpisode(Episode episode) {
        return (currentEpisode != null && currentEpisode.getId() == episode.getId());
    }

    @Override
    public void onChangedFrame() {
        pager.onChangedFrame();
    }

    @Override
    public void onEpisodeDisplayed(Episode episode) {
        // comic stays null until a ComicsLoaded event carries this id, so nothing is marked before
        // then. The equality check avoids marking updates as seen again when nothing is new.
        if ((comic != null) && !Utils.equal(comic.getLatestSeenEpisodeId(), comic.getLatestEpisodeId())) {
            Comics.markUpdatesAsSeen(comic);
        }
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comic_ads);

        // When restoring from saved state, the instructions have already been shown, so they are
        // not opened again.
        if ((savedInstanceState == null) && (getIntent().getBooleanExtra(SHOW_INSTRUCTIONS, false))) {
            startActivity(new Intent(this, InstructionsActivity.class));
        }

        root = findViewById(R.id.container);
        // Defaults to -1 when the extra is missing, and then event.find receives -1.
        comicId = getIntent().getLongExtra(COMIC_ID, -1);
        FragmentManager fm = getSupportFragmentManager();

        // After recreation, the fragment manager restores the fragments it added, so they are
        // added only on first creation and only looked up otherwise.
        if (savedInstanceState == null) {
            FragmentTransaction transaction = fm.beginTransaction();
            AdsFragment adFragment = new AdsFragment();
            transaction.add(R.id.container, adFragment);
            Bundle args = getIntent().getBundleExtra(CHILD_ARGS);
            pager = ComicPagerFragment.newInstance(this, args, false);
            transaction.add(R.id.container, pager).commit();
        } else {
            pager = (ComicPagerFragment) fm.findFragmentById(R.id.container);
        }

        mainHandler = new Handler(Looper.getMainLooper());
    }

    @Override public boolean dispatchTouchEvent(MotionEvent ev) {
        int event = MotionEventCompat.getActionMasked(ev);
        // The pager is told about a touch before the touch goes to the views, and told it ended
        // only after the views have handled the UP or CANCEL.
        if (event == MotionEvent.ACTION_DOWN) {
            pager.onTouchBegin();
        }

        boolean result = super.dispatchTouchEvent(ev);

        if ((event == MotionEvent.ACTION_CANCEL) || (event == MotionEvent.ACTION_UP)) {
            pager.onTouchEnd();
        }

        return result;
    }

    @Override public void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @Override protected void onStart() {
        super.onStart();
        root.setKeepScreenOn(true);
        refreshKeepAwake();
        Comics.cache().load();
    }

    /**
     * Removing before posting restarts the timer rather than queuing a second callback, so the
     * screen stays on for ten minutes after the latest call.
     */
    private void refreshKeepAwake() {
        mainHandler.removeCallbacks(disableKeepAwake);
        mainHandler.postDelayed(disableKeepAwake, KEEP_AWAKE_TIMEOUT);
    }

    @Override protected void onStop() {
        super.onStop();
        // Cancels the pending reset while the activity is not started. onStart sets the flag again
        // and starts a fresh timer.
        mainHandler.removeCallbacks(disableKeepAwake);
    }

    @Subscribe
    @Override
    public void onComicsLoaded(Bus.ComicsLoaded event) {
        Comic found = event.find(comicId);
        // An event without this comic keeps the previously found one.
        if (found != null) {
            this.comic = found;
        }
    }
}
