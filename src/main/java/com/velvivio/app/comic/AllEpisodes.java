/*
 * Keeps a comic's episodes grouped by calendar year, in a list sorted by year, and exposes them as
 * one flat sequence that runs through the loaded years in order. A year can be known before its
 * episodes arrive; a null episode list marks it as not loaded, and the flat-index methods skip
 * such years. Callers usually register years with addMissingYears, fill them with setEpisodes, and
 * then read, find, replace or remove episodes by flat index or by episode id.
 */
package com.velvivio.app.comic;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.velvivio.app.database.Episode;
import com.velvivio.app.database.Year;
import com.velvivio.app.utils.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

class AllEpisodes {

    /**
     * Ordered by ascending year. The sort runs after any call that adds an entry.
     */
    private final List<YearInfo> pairs = new ArrayList<>();

    boolean isEmpty() {
        return count() == 0;
    }

    /**
     * Adds an unloaded entry for each year not already present. The list is re-sorted only when
     * its size changed, so a call with only known years leaves the order untouched.
     */
    void addMissingYears(Collection<Year> years) {
        int original = pairs.size();
        for (final Year y : years) {
            YearInfo found = Utils.find(pairs, pair -> pair.year == y.getYear());
            if (found == null) {
                pairs.add(new YearInfo(y.getYear(), null));
            }
        }
        if (original != pairs.size()) {
            sort();
        }
    }

    /**
     * If the year already has an entry, its list is swapped in place. Otherwise a new entry takes
     * its year from the first episode, not from the parameter, and the list is re-sorted.
     */
    void setEpisodes(int year, List<Episode> episodes) {
        for (YearInfo p : pairs) {
            if (p.year == year) {
                p.episodes = episodes;
                return;
            }
        }
        pairs.add(new YearInfo(episodes.get(0).getYear(), episodes));
        sort();
    }

    /**
     * Creates the list if the year was unloaded, then keeps it sorted with Utils.compare. If no
     * entry matches the episode's year, nothing is added.
     */
    private void insertEpisode(Episode episode) {
        for (YearInfo p : pairs) {
            if (p.year == episode.getYear()) {
                if (p.episodes == null) {
                    p.episodes = new ArrayList<>();
                }
                p.episodes.add(episode);
                Collections.sort(p.episodes, (lhs, rhs) -> Utils.compare(lhs, rhs));
            }
        }
    }

    /**
     * Index.year is a position in pairs, not a calendar year. A replacement is put back at the
     * same position and is not re-sorted.
     */
    void replaceOrInsertEpisode(Episode episode) {
        Index old = find(episode.getId());
        if (old == null) {
            insertEpisode(episode);
        } else {
            pairs.get(old.year).episodes.remove(old.episode);
            pairs.get(old.year).episodes.add(old.episode, episode);
        }
    }

    private void sort() {
        Collections.sort(pairs, (lhs, rhs) -> Utils.compare(lhs.year, rhs.year));
    }

    boolean isLoaded(final int year) {
        YearInfo found = Utils.find(pairs, pair -> pair.year == year);
        return found != null && found.episodes != null;
    }

    int count() {
        int count = 0;
        for (YearInfo p : pairs) {
            count += (p.episodes != null) ? p.episodes.size() : 0;
        }
        return count;
    }

    /**
     * Unlike count(), this reads the episode list directly, so the year must be loaded as well as
     * known.
     */
    int count(int year) {
        int count = 0;
        for (YearInfo p : pairs) {
            if (p.year == year) {
                count = p.episodes.size();
                return count;
            }
        }
        Utils.ASSERT(false, "Should not be requesting counts of years that are unknown, requested: " + year);
        return count;
    }

    /**
     * The flat index is resolved the same way as in getIfPresent. The removed episode is asserted
     * not to be show-able.
     */
    void remove(int index) {
        int skip = index;
        for (YearInfo p : pairs) {
            if (p.episodes == null) {
                continue;
            }
            if ((p.episodes.size() - 1) >= skip) {
                Utils.ASSERT(!p.episodes.get(skip).getShow(), "Episode should not be show-able");
                p.episodes.remove(skip);
                return;
            }
            skip -= p.episodes.size();
        }
        Utils.ASSERT(false, "Should be impossible, tried to remove: " + index);
    }

    /**
     * Counts positions as it walks. combined counts only episodes in loaded years, so it matches
     * the flat index used by get and remove.
     */
    Index find(long episodeId) {
        int yearIndex = 0;
        int combined = 0;
        for (YearInfo p : pairs) {
            int episodeIndex = 0;
            if (p.episodes != null) {
                for (Episode episode : p.episodes) {
                    if (episode.getId() == episodeId) {
                        return new Index(yearIndex, episodeIndex, combined);
                    }
                    episodeIndex++;
                    combined++;
                }
            }
            yearIndex++;
        }
        return null;
    }

    @NonNull
    Episode get(int index) {
        Episode episode = getIfPresent(index);
        Utils.ASSERT(episode != null, "Should be impossible, asked for index: " + index);
        return episode;
    }

    /**
     * Subtracts each loaded year's size until the index falls inside one year. For years sized [3,
     * unloaded, 2] and index 4: 4 is past the first year, so skip becomes 1; the unloaded year is
     * skipped; index 1 of the third year is returned. It returns null past the end.
     */
    @Nullable
    Episode getIfPresent(int index) {
        int skip = index;
        for (YearInfo p : pairs) {
            if (p.episodes == null) {
                continue;
            }
            if ((p.episodes.size() - 1) >= skip) {
                return p.episodes.get(skip);
            }
            skip -= p.episodes.size();
        }
        return null;
    }

    /**
     * year is a position in the pairs list, episode is a position within that year's list, and
     * combined is the flat position.
     */
    static class Index {
        final int year;
        final int episode;
        final int combined;

        Index(int year, int episode, int combined) {
            this.year = year;
            this.episode = episode;
            this.combined = combined;
        }
    }

    static class YearInfo {
        final int year;
        List<Episode> episodes;

        public YearInfo(int year, List<Episode> episodes) {
            this.year = year;
            this.episodes = episodes;
        }
    }
}
