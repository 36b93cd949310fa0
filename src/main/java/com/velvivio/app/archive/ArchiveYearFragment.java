/*
 * Lists the episodes of one comic in one year, in the reverse of the order EpisodesFilter returns,
 * with month sections for the list and thumbnails loaded as rows are drawn or prefetched during
 * scrolling. The comic id and year come from the arguments bundle. onStart asks the Comics and
 * Episodes caches to load. onEpisodesLoaded accepts only events matching both id and year, filters
 * them and hands them to the adapter, which rebuilds its sections on every setData. Tapping a row
 * opens ComicActivity on that episode.
 */
package com.velvivio.app.archive;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.velvivio.app.Fragment;
import com.velvivio.app.R;
import com.velvivio.app.comic.ComicActivity;
import com.velvivio.app.database.Comic;
import com.velvivio.app.database.Episode;
import com.velvivio.app.downloaders.Comics;
import com.velvivio.app.downloaders.Episodes;
import com.velvivio.app.filters.EpisodesFilter;
import com.velvivio.app.replacements.Bus;
import com.velvivio.app.utils.DateUtils;
import com.velvivio.app.utils.ScrollPrefetcher;
import com.velvivio.app.utils.StaleUntilRevalidated;
import com.velvivio.app.utils.Utils;
import com.squareup.otto.Subscribe;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Show the archive for one comic in one year
 */
public class ArchiveYearFragment extends Fragment implements Bus.Subscribe.ComicsLoaded, Bus.Subscribe.EpisodesLoaded {
    private static final String COMIC_ID = ArchiveYearFragment.class.getName() + ".comic_id";
    private static final String COMIC_YEAR = ArchiveYearFragment.class.getName() + ".comic_year";

    public static ArchiveYearFragment newInstance(long comicId, int year) {
        ArchiveYearFragment f = new ArchiveYearFragment();
        Bundle b = new Bundle();
        b.putLong(COMIC_ID, comicId);
        b.putInt(COMIC_YEAR, year);
        f.setArguments(b);
        return f;
    }

    private long comicId;
    private int comicYear;
    private ListView list;
    private StaleUntilRevalidated imageLoader;
    private Adapter adapter;
    private Comic comic;

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        comicId = getArguments().getLong(COMIC_ID);
        comicYear = getArguments().getInt(COMIC_YEAR);
        Utils.ASSERT(-1 != comicId, "Comic ID must be included in arguments");
        // getInt yields 0 for an absent key, so 0 marks a missing year here.
        Utils.ASSERT(0 != comicYear, "Comic year must be included in arguments");
    }

    @Nullable @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_archive_year, container, false);
        list = findView(root, R.id.list);
        adapter = new Adapter();
        // A new loader is created with each view; getView and prefetch both use it for episode
        // thumbnails.
        imageLoader = new StaleUntilRevalidated(getActivity());

        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> {
            Episode e = (Episode) list.getItemAtPosition(position);
            Intent i = ComicActivity.newIntent(getActivity(), e.getComicId(), e.getId(), e.getDate());
            // CLEAR_TOP reuses a ComicActivity already in the back stack and drops the activities
            // above it, rather than stacking another.
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
        });
        // The adapter serves as the Prefetchable, so its prefetch method is what this scroll
        // listener drives.
        list.setOnScrollListener(new ScrollPrefetcher(adapter));
        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        Comics.cache().load();
        Episodes.cache(comicId, comicYear).load();
    }

    private void setComic(Comic comic) {
        this.comic = comic;
    }

    @Subscribe @Override
    public void onComicsLoaded(Bus.ComicsLoaded loaded) {
        Comic found = loaded.find(comicId);
        if (found != null) {
            setComic(found);
        }
    }

    @Subscribe @Override
    public void onEpisodesLoaded(Bus.EpisodesLoaded loaded) {
        // Events for any other comic or any other year are ignored.
        if (loaded.comicId == comicId && loaded.year == comicYear) {
            List<Episode> episodes = EpisodesFilter.visibleByDate(loaded.episodes);
            // The reverse happens in place on the filtered list, and the month sections are then
            // computed over this reversed order.
            Collections.reverse(episodes);
            adapter.setData(episodes);
        }
    }

    private static class Holder {
        final ImageView episode;
        final TextView title;
        final TextView date;
        final TextView number;

        private Holder(View root) {
            episode = findView(root, R.id.episode);
            title = findView(root, R.id.title);
            date = findView(root, R.id.date);
            number = findView(root, R.id.episode_number);
        }
    }

    /**
     * Backs the episode rows and, as a SectionIndexer, maps rows to month sections and back.
     */
    private class Adapter extends BaseAdapter implements SectionIndexer, ScrollPrefetcher.Prefetchable {
        private List<Episode> data = new ArrayList<>();
        /**
         * Each pair holds the first row index of a section and that section's own index;
         * sectionNames holds the matching month labels in the same order.
         */
        List<Pair<Integer, Integer>> sectionValues = new ArrayList<>();
        String[] sectionNames = new String[0];

        public void setData(List<Episode> data) {
            this.data = data;

            // Update the section data

            // Find the first element for each month
            sectionValues.clear();
            List<String> tmp = new ArrayList<>();
            SimpleDateFormat mon = DateUtils.getMon();
            // -1 matches no month, so the first row always opens a section. Only adjacent rows are
            // compared: rows in months 11, 11, 10, 9, 9 give pairs (0,0), (2,1), (3,2) and three
            // labels.
            int lastMonth = -1;
            for (int i = 0; i < data.size(); ++i) {
                int month = data.get(i).getDate().getMonth();
                if (month != lastMonth) {
                    String label = mon.format(data.get(i).getDate());
                    sectionValues.add(new Pair<>(i, sectionValues.size()));
                    tmp.add(label);
                    lastMonth = month;
                }
            }
            // Empty data leaves both the pairs and the names empty.
            sectionNames = tmp.toArray(new String[tmp.size()]);

            notifyDataSetChanged();
        }

        @Override public int getCount() {
            return data.size();
        }

        @Override public Episode getItem(int position) {
            return data.get(position);
        }

        @Override public long getItemId(int position) {
            return getItem(position).getId();
        }

        @Override public boolean hasStableIds() {
            return true;
        }

        @Override public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.cell_archive_year_episode, parent, false);
                convertView.setTag(new Holder(convertView));
            }
            Holder h = (Holder) convertView.getTag();

            Episode e = getItem(position);
            // A non-null read value marks the episode as read and picks the read color.
            h.title.setTextColor(getResources().getColor(e.getRead() != null ? R.color.archive_comic_read : R.color.archive_comic_unread));
            h.title.setText(e.getTitle());
            h.date.setText(DateUtils.getDayYMD().format(e.getDate()));
            // Episodes without a number show an empty field.
            h.number.setText(e.getNumber() == null ? "" : e.getNumber().toString());
            // Clearing first keeps a recycled row from showing the previous episode's thumbnail
            // until the new one arrives.
            h.episode.setImageBitmap(null);
            imageLoader.load(Episode.getThumbUri(e.getId()), h.episode);
            return convertView;
        }

        @Override public void prefetch(int position) {
            imageLoader.prefetch(Episode.getThumbUri(getItem(position).getId()));
        }

        @Override public Object[] getSections() {
            return sectionNames;
        }

        /**
         * Returns the first row of the section, or 0 when the index lies outside sectionValues.
         */
        @Override public int getPositionForSection(int sectionIndex) {
            int n = 0;
            try {
                n = sectionValues.get(sectionIndex).first;
            } catch (IndexOutOfBoundsException e) {}
            return n;
        }

        /**
         * Returns the last section whose first row is at or before the position: with pairs (0,0),
         * (2,1), (3,2), position 2 gives 1 and position 4 gives 2. With no sections it returns 0.
         */
        @Override public int getSectionForPosition(int position) {
            int last = 0;
            for (Pair<Integer, Integer> p : sectionValues) {
                if (p.first > position) {
                    break;
                }
                last = p.second;
            }
            return last;
        }
    }
}
