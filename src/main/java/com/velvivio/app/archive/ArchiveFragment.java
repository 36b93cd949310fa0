/*
 * Shows one comic's archive as a list of years, framed by a header with the comic's banner, author
 * and latest episode and a footer with website and store links. onCreateView builds the list,
 * header and footer and keeps their views in fields. onStart asks the Comics and Years caches to
 * load, and the two bus handlers fill the header through setComic and the rows through the
 * adapter. Each handler ignores data for other comic ids. Tapping a year opens
 * ArchiveYearActivity, the latest episode opens ComicActivity, and the store link returns to
 * MainActivity's store tab.
 */
package com.velvivio.app.archive;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velvivio.app.Fragment;
import com.velvivio.app.HomeFragment;
import com.velvivio.app.MainActivity;
import com.velvivio.app.R;
import com.velvivio.app.comic.ComicActivity;
import com.velvivio.app.database.Comic;
import com.velvivio.app.database.Episode;
import com.velvivio.app.database.Year;
import com.velvivio.app.downloaders.Comics;
import com.velvivio.app.downloaders.Years;
import com.velvivio.app.replacements.Bus;
import com.velvivio.app.utils.DateUtils;
import com.velvivio.app.utils.Utils;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Show the archive for on comic
 */
public class ArchiveFragment extends Fragment implements Bus.Subscribe.ComicsLoaded, Bus.Subscribe.YearsLoaded {
    private static final String COMIC_ID = ArchiveFragment.class.getName() + "COMIC_ID";

    /**
     * Carries the comic id in the arguments bundle so it survives fragment recreation; onCreate
     * reads it back into comicId.
     */
    public static ArchiveFragment newInstance(long comicId) {
        ArchiveFragment f = new ArchiveFragment();
        Bundle b = new Bundle();
        b.putLong(COMIC_ID, comicId);
        f.setArguments(b);
        return f;
    }

    private long comicId;
    private ListView list;
    private Adapter adapter;
    private TextView title;
    private TextView author;
    private ImageView banner;
    private TextView latestTitle;
    private TextView latestDate;
    private ImageView latestEpisode;
    private View tappableLatestEpisode;
    private Comic comic;
    private View store;
    private View website;
    private View header;
    private View footer;

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        comicId = getArguments().getLong(COMIC_ID);
    }

    @Nullable @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_archive, container, false);
        list = findView(v, R.id.list);
        header = inflater.inflate(R.layout.archive_header, list, false);
        footer = inflater.inflate(R.layout.archive_footer, list, false);
        // Header and footer are added as non-selectable, so item clicks reach only year rows, and
        // getItemAtPosition below skips past the header when resolving a position.
        list.addHeaderView(header, null, false);
        list.addFooterView(footer, null, false);
        adapter = new Adapter();
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> {
            Year y = (Year) list.getItemAtPosition(position);
            // Inside this lambda comic is the Comic field, not the header view declared further
            // down; if the comics have not loaded yet, the year screen gets an empty title.
            startActivity(
                    ArchiveYearActivity.newIntent(getActivity(), y.getComicId(),
                            comic == null ? "" : comic.getTitle(), y.getYear()));
        });
        list.setFastScrollEnabled(true);
        website = findView(footer, R.id.website);
        store = findView(footer, R.id.store);
        // This local view shadows the comic field for the rest of the method.
        View comic = findView(header, R.id.comic);
        banner = findView(comic, R.id.banner);
        title = findView(comic, R.id.title);
        View latest = findView(header, R.id.latest_episode_and_author);
        author = findView(latest, R.id.author);
        latestTitle = findView(latest, R.id.title);
        latestDate = findView(latest, R.id.date);
        latestEpisode = findView(latest, R.id.episode);
        tappableLatestEpisode = findView(latest, R.id.latest_episode);
        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Both loads start on every start; the handlers below match the results to comicId before
        // touching the views.
        Comics.cache().load();
        Years.cache(comicId).load();
    }

    /**
     * Fills the header and footer from a loaded comic. Each listener captures the comic parameter,
     * so a later call replaces them with listeners bound to the newer data.
     */
    private void setComic(Comic comic) {
        this.comic = comic;
        website.setOnClickListener(v -> {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(comic.getWebsite()));
            startActivity(i);
        });
        store.setOnClickListener(v -> {
            Intent i = new Intent(getActivity(), MainActivity.class);
            // CLEAR_TOP with SINGLE_TOP brings back an existing MainActivity and hands it the tab
            // extra instead of stacking a new instance.
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            i.putExtra(HomeFragment.EXTRA_SHOW_TAB, HomeFragment.STORE_TAB);
            startActivity(i);
        });
        Picasso.with(getActivity()).load(comic.getBannerUri()).into(banner);
        Picasso.with(getActivity()).load(Episode.getThumbUri(comic.getLatestEpisodeId())).into(latestEpisode);
        title.setText(comic.getTitle());
        author.setText("by " + comic.getAuthorName());
        latestTitle.setText(comic.getLatestEpisodeTitle());
        latestDate.setText(DateUtils.getDayYMD().format(comic.getLatestEpisodeDate()));
        tappableLatestEpisode.setOnClickListener(v -> {
            Intent i = ComicActivity.newIntent(getActivity(), comic.getId(), comic.getLatestEpisodeId(), comic.getLatestEpisodeDate());
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
        });
    }

    @Subscribe @Override
    public void onComicsLoaded(Bus.ComicsLoaded loaded) {
        // find returns null when the loaded list lacks this comic, and the header is then left as
        // it was.
        Comic found = loaded.find(comicId);
        if (found != null) {
            setComic(found);
        }
    }

    @Subscribe @Override
    public void onYearsLoaded(Bus.YearsLoaded loaded) {
        if (loaded.comicId == comicId) {
            List<Year> years = loaded.nonEmptyYearsByDate();
            // The comparator puts b before a, so larger year values come first: years 2, 4, 3
            // become 4, 3, 2.
            Collections.sort(years, (a, b) -> Utils.compare(b.getYear(), a.getYear()));
            adapter.setData(years);
        }
    }

    private class Adapter extends BaseAdapter {
        private List<Year> data = new ArrayList<>();

        /**
         * Keeps the given list reference as is, without copying, and tells the list to redraw.
         */
        public void setData(List<Year> data) {
            this.data = data;
            notifyDataSetChanged();
        }

        @Override public int getCount() {
            return data.size();
        }

        @Override public Year getItem(int position) {
            return data.get(position);
        }

        /**
         * The year number doubles as the row id, which is what hasStableIds promises.
         */
        @Override public long getItemId(int position) {
            return getItem(position).getYear();
        }

        @Override public boolean hasStableIds() {
            return true;
        }

        /**
         * Recycled rows reuse the Holder stored in their tag, so findView runs once per inflated
         * row.
         */
        @Override public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.cell_archive_year, parent, false);
                convertView.setTag(new Holder(convertView));
            }
            Holder h = (Holder) convertView.getTag();
            h.bind(getItem(position));
            return convertView;
        }
    }

    private static class Holder {
        private final TextView year;
        private final TextView count;

        private Holder(View root) {
            year = findView(root, R.id.year);
            count = findView(root, R.id.episode_count);
        }

        private void bind(Year data) {
            // Concatenating with an empty string passes a String; setText with a bare int would be
            // read as a resource id.
            year.setText("" + data.getYear());
            // A count of 12 shows as (12 episodes).
            count.setText("(" + data.getCount() + " episodes)");
        }
    }
}
