/*
 * Hosts the archive screen for a single comic: newIntent packs the comic id and title into extras
 * under class-qualified keys, and onCreate reads them back to title the action bar and, on first
 * creation only, add an ArchiveFragment for that id.
 */
package com.velvivio.app.archive;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.velvivio.app.R;
import com.velvivio.app.replacements.ActionBarActivity;

/**
 * Show the archive for on comic
 */
public class ArchiveActivity extends ActionBarActivity {
    private static final String COMIC_ID = ArchiveActivity.class.getName() + ".comic_id";
    private static final String COMIC_TITLE = ArchiveActivity.class.getName() + ".comic_title";

    public static Intent newIntent(Context context, long comicId, String title) {
        Intent i = new Intent(context, ArchiveActivity.class);
        i.putExtra(COMIC_ID, comicId);
        i.putExtra(COMIC_TITLE, title);
        return i;
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_archive_ads);
        final Intent intent = getIntent();

        // Display the title of the comic we are in
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle(intent.getStringExtra(COMIC_TITLE));

        if (savedInstanceState == null) {
            // A missing id extra falls back to -1 and is passed on unchanged. The saved-state
            // check keeps a recreated activity from adding a second fragment, because the fragment
            // manager restores the first one itself.
            ArchiveFragment archive = ArchiveFragment.newInstance(intent.getLongExtra(COMIC_ID, -1));
            getSupportFragmentManager().beginTransaction().add(R.id.root, archive).commit();
        }
    }
}
