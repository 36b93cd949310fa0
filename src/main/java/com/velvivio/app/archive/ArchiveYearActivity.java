/*
 * Hosts the archive of one comic for one year. newIntent stores the comic id, title and year as
 * extras. onCreate titles the action bar with the year and the comic title, then, on first
 * creation only, checks the id and year extras and adds an ArchiveYearFragment for them.
 */
package com.velvivio.app.archive;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.velvivio.app.R;
import com.velvivio.app.replacements.ActionBarActivity;
import com.velvivio.app.utils.Utils;

/**
 * Show the archive for one comic in one year
 */
public class ArchiveYearActivity extends ActionBarActivity {
    private static final String COMIC_ID = ArchiveYearActivity.class.getName() + ".comic_id";
    private static final String COMIC_TITLE = ArchiveYearActivity.class.getName() + ".comic_title";
    private static final String COMIC_YEAR = ArchiveYearActivity.class.getName() + ".comic_year";

    public static Intent newIntent(Context context, long comicId, String title, int year) {
        Intent i = new Intent(context, ArchiveYearActivity.class);
        i.putExtra(COMIC_ID, comicId);
        i.putExtra(COMIC_TITLE, title);
        i.putExtra(COMIC_YEAR, year);
        return i;
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_archive_year_ads);
        final Intent intent = getIntent();

        // Display the comic title and the year
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        // With year 7 and title T the bar reads 7 - T; if the year extra is missing it shows -1
        // instead.
        getSupportActionBar().setTitle(intent.getIntExtra(COMIC_YEAR, -1) + " - " + intent.getStringExtra(COMIC_TITLE));

        if (savedInstanceState == null) {
            // -1 is the default returned when an extra is absent, so these checks catch intents
            // not built through newIntent. They run only without saved state, together with the
            // fragment add, because a restored fragment already carries its arguments.
            Utils.ASSERT(-1 != intent.getLongExtra(COMIC_ID, -1), "Must include comic ID in activity intent");
            Utils.ASSERT(-1 != intent.getIntExtra(COMIC_YEAR, -1), "Must include comic year in activity intent");
            ArchiveYearFragment archive = ArchiveYearFragment.newInstance(intent.getLongExtra(COMIC_ID, -1), intent.getIntExtra(COMIC_YEAR, -1));
            getSupportFragmentManager().beginTransaction().add(R.id.root, archive).commit();
        }
    }
}
