/*
 * Pages through one comic's episodes across all of its years in a ViewPager, loading each year's
 * episodes lazily. onStart requests the year list and the displayed year through the Years and
 * Episodes caches, and the subscribed bus handlers fold the results into one AllEpisodes instance
 * shared with the adapter. Each page selection records the current episode, notifies the parent
 * activity and the page fragment, requests neighbouring years near a year's edge, and drops hidden
 * neighbours. Bus events that arrive while a touch is in progress are queued and replayed by
 * onTouchEnd. A details overlay is toggled together with dimming of the system UI.
 */
package com.velvivio.app.comic;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velvivio.app.Fragment;
import com.velvivio.app.R;
import com.velvivio.app.archive.ArchiveActivity;
import com.velvivio.app.database.Episode;
import com.velvivio.app.database.Year;
import com.velvivio.app.downloaders.Episodes;
import com.velvivio.app.downloaders.Years;
import com.velvivio.app.filters.EpisodesFilter;
import com.velvivio.app.replacements.Bus;
import com.velvivio.app.utils.Utils;
import com.squareup.otto.Subscribe;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class ComicPagerFragment extends Fragment
  implements Bus.Subscribe.YearsLoaded
           , Bus.Subscribe.EpisodesLoaded
           , Bus.Subscribe.YearsChanged
           , Bus.Subscribe.EpisodesChanged
{
  /**
   * Keys shared by the arguments bundle and the saved state, so onCreate can read either one the
   * same way.
   */
  private static final String COMIC_ID     = ComicPagerFragment.class.getName() + ".comic_id";
  private static final String EPISODE_ID   = ComicPagerFragment.class.getName() + ".episode_id";
  private static final String EPISODE_DATE = ComicPagerFragment.class.getName() + ".episode_date";
  private static final String SHOWING_DETAILS = ComicPagerFragment.class.getName() + ".showing_details";
  
  /**
   * Distance, in episodes, from either end of the current year at which the adjacent year is
   * requested; see loadSurroundingYears.
   */
  private static final int YEAR_LOAD_BUFFER = 5;
  
  private final DateFormat formatter = SimpleDateFormat.getDateInstance();
  
  /**
   * The episode to show, taken from arguments or saved state and then updated on each page
   * selection and by moveToEpisode; the year of episodeDate decides which year loads first.
   */
  private long comicId;
  private Date episodeDate;
  private long episodeId;
  
  private ViewPager pager;
  private View overlay, spinner, next, previous, share, archives, help, open;
  private TextView details;
  /**
   * Episode of the most recently selected page, set in onPageSelected and read by the year-loading
   * and pruning helpers.
   */
  private Episode episode;
  /**
   * Null until the first non-empty years load; kept sorted by year, and loadSurroundingYears
   * indexes it with AllEpisodes' year index, so both must stay in the same order.
   */
  private List<Year> years;
  
  private Adapter adapter;
  /**
   * The same instance is handed to the adapter, so changes here only show after
   * notifyDataSetChanged; moveToEpisode replaces both together.
   */
  private AllEpisodes episodes = new AllEpisodes();
  
  private PageChangeListener pageChangeListener; 
  
  /**
   * While true, the episode handlers queue their events instead of changing the pager under the
   * user's finger.
   */
  private boolean isTouchInProgress = false;
  private List<Bus.EpisodesLoaded> pendingEpisodesLoaded = new ArrayList<Bus.EpisodesLoaded>(1);
  private List<Bus.EpisodesChanged> pendingEpisodesChanged = new ArrayList<Bus.EpisodesChanged>(1);
  
  public static Bundle makeArgs(final long comicId, final long episodeId, final Date episodeDate)
  {
    final Bundle args = new Bundle();
    
    putArgs(args, comicId, episodeId, episodeDate);
    
    return args;
  }
  
  public static ComicPagerFragment newInstance(
    final Activity parent, final Bundle args, final boolean isChild
  ) {
    Utils.ASSERT(parent instanceof ParentActivity, "Parent activity must implement ParentActivity interface");
    
    final ComicPagerFragment fragment = new ComicPagerFragment();
    
    setIsChild(args, isChild);
    
    fragment.setArguments(args);
    
    return fragment;
  }
  
  /**
   * The date is stored as epoch milliseconds, so a null episodeDate throws a NullPointerException
   * here.
   */
  private static void putArgs(final Bundle bundle, final long comicId, final long episodeId, final Date episodeDate)
  {
    bundle.putLong(COMIC_ID, comicId);
    bundle.putLong(EPISODE_ID, episodeId);
    bundle.putLong(EPISODE_DATE, episodeDate.getTime());
  }
  
  @Override
  public void onSaveInstanceState(final Bundle outState)
  {
    super.onSaveInstanceState(outState);
    
    putArgs(outState, comicId, episodeId, episodeDate);
    
    // Saving overlay visibility lets onCreateView restore the details overlay after recreation.
    outState.putBoolean(SHOWING_DETAILS, overlay.getVisibility() == View.VISIBLE);
  }
  
  @Override
  public void onCreate(final Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    
    // Saved state is written with the same keys by onSaveInstanceState and carries the last
    // selected episode, while the arguments carry the initial one.
    final Bundle bundle = Utils.firstNotNull(savedInstanceState, getArguments());
    
    comicId = bundle.getLong(COMIC_ID);
    episodeId = bundle.getLong(EPISODE_ID);
    episodeDate = new Date(bundle.getLong(EPISODE_DATE));
  }
  
  @Override
  public void onStart()
  {
    super.onStart();

    Years.cache(comicId).load();
    // Date.getYear counts years from 1900, so adding 1900 gives the calendar year that the caches
    // are keyed by.
    Episodes.cache(comicId, episodeDate.getYear() + 1900).load();
  }
  
  /**
   * Requests the displayed year only when it appears in years and is not loaded yet; it iterates
   * years, so it must run only after years has been set.
   */
  private void loadDisplayedYear()
  {
    for (final Year year : years)
    {
      if ((year.getYear() == episodeDate.getYear() + 1900) && !episodes.isLoaded(episodeDate.getYear() + 1900))
      {
        Episodes.cache(comicId, year.getYear()).load();
        break;
      }
    }
  }
  
  @Override
  public View onCreateView(
    final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState
  ) {
    final View v = inflater.inflate(R.layout.fragment_comic_pager, container, false);
    
    pager = (ViewPager) v.findViewById(R.id.pager);
    // Keeps one page on each side of the current one alive.
    pager.setOffscreenPageLimit(1);
    pageChangeListener = new PageChangeListener();
    pager.setOnPageChangeListener(pageChangeListener);
    adapter = new Adapter(getActivity(), getChildFragmentManager(), episodes);
    pager.setAdapter(adapter);
    
    spinner = v.findViewById(R.id.spinner);
    overlay = v.findViewById(R.id.overlay);
    
    archives = v.findViewById(R.id.archives);
    archives.setOnClickListener((view) ->
      startActivity(ArchiveActivity.newIntent(getActivity(), comicId, ""))
    );
    
    details = (TextView) v.findViewById(R.id.details);
    
    previous = v.findViewById(R.id.previous);
    previous.setOnClickListener((view) -> moveToPreviousEpisode());

    share = v.findViewById(R.id.share);
    share.setOnClickListener((view) -> {
      final Intent sendIntent = new Intent();
      sendIntent.setAction(Intent.ACTION_SEND);
      // Shares the current episode's page value as plain text through the system chooser.
      sendIntent.putExtra(Intent.EXTRA_TEXT, episodes.get(pager.getCurrentItem()).getPage());
      sendIntent.setType("text/plain");
      startActivity(Intent.createChooser(sendIntent, "Send to"));
    });
    
    open = v.findViewById(R.id.open);
    open.setOnClickListener((view) -> {
      startActivity(
        new Intent(Intent.ACTION_VIEW, adapter.getEpisode(pager.getCurrentItem()).getPageUri()) 
      );
    });
    
    help = v.findViewById(R.id.help);
    help.setOnClickListener((view) ->
      startActivity(new Intent(getActivity(), InstructionsActivity.class))
    );
    
    next = v.findViewById(R.id.next);
    next.setOnClickListener((view) -> moveToNextEpisode());
    
    // Restores the overlay by toggling it through imageClicked, which also un-dims the system UI;
    // otherwise the UI starts dimmed.
    final boolean showOverlay = savedInstanceState != null
                             && savedInstanceState.getBoolean(SHOWING_DETAILS, false);
    
    if (showOverlay)
    {
      imageClicked();
    }
    else
    {
      dimSystemUi(true);
    }
    
    return v;
  }
  
  public void onTouchBegin() {
    isTouchInProgress = true;
  }
  
  /**
   * Replays queued loads before queued changes, so a change can apply to a year that a queued load
   * has just filled in. The flag is cleared first, so the handlers apply the events instead of
   * queuing them again, and they recheck isLoaded, so a repeated load of one year is skipped.
   */
  public void onTouchEnd() {
    isTouchInProgress = false;
    for (final Bus.EpisodesLoaded e : pendingEpisodesLoaded) { onEpisodesLoaded(e); }
    for (final Bus.EpisodesChanged e : pendingEpisodesChanged) { onEpisodesChanged(e); }
    pendingEpisodesLoaded.clear();
    pendingEpisodesChanged.clear();
  }
  
  private void moveToPreviousEpisode()
  {
    if (pager.getCurrentItem() != 0)
    {
      pager.setCurrentItem(pager.getCurrentItem() - 1);
    }
  }
  
  private void moveToNextEpisode()
  {
    // Stays on the last page instead of moving past the adapter's count.
    if (pager.getCurrentItem() != pager.getAdapter().getCount() - 1)
    {
      pager.setCurrentItem(pager.getCurrentItem() + 1);
    }
  }
  
  /**
   * Implemented by the hosting activity; newInstance asserts this, and onPageSelected casts
   * getActivity to it on every selection.
   */
  public interface ParentActivity
  {
    void onEpisodeSelected(final Episode selected);
    void imageClicked();
  }
  
  /**
   * Each page fragment is cast to this when its page is selected.
   */
  public interface PageableFragment
  {
    void onSelected();
  }
  
  /**
   * Maps combined positions in AllEpisodes to ComicFragment pages. Item ids are episode ids, so
   * page fragments are tagged per episode and onPageSelected can find them by that id.
   */
  public static class Adapter extends ComicPagerAdapter
  {
    private Activity activity;
    private AllEpisodes episodes;
    
    public Adapter(final Activity activity, final FragmentManager fm, final AllEpisodes episodes)
    {
      super(fm);
      this.activity = activity;
      this.episodes = episodes;
    }
    
    public FragmentManager getFragmentManager()
    {
      // Exposes the superclass's fragment manager so the page listener can look up page fragments
      // by tag.
      return mFragmentManager;
    }
    
    public Episode getEpisode(final int position)
    {
      return episodes.get(position);
    }
    
    @Override
    public Fragment getItem(final int position)
    {
      final Episode episode = episodes.get(position);
      
      return ComicFragment.newInstance(activity, episode.getComicId(), episode.getId(), episode.getYear(), true);
    }

    @Override
    public long getItemId(final int position)
    {
      return episodes.get(position).getId();
    }
    
    @Override
    public int getItemPosition(final Object object)
    {
      // Called by the pager after notifyDataSetChanged; each page is relocated by its episode id,
      // and an episode that has left AllEpisodes yields POSITION_NONE so its page is dropped. The
      // cast holds only for pages created by getItem.
      final ComicFragment frag = (ComicFragment) object;
      final long episodeId = frag.getEpisodeId();
      final AllEpisodes.Index index = episodes.find(episodeId);
      
      return index == null
        ? POSITION_NONE
        : index.combined;
    }

    @Override
    public int getCount()
    {
      return episodes.count();
    }
  }
  
  /**
   * A loaded year allows a direct jump. Otherwise every loaded year is discarded: a fresh
   * AllEpisodes and adapter are built over the known years, the target is stored in episodeId and
   * episodeDate, and its year is requested, so onEpisodesLoaded can position the pager on it once
   * that year arrives.
   */
  public void moveToEpisode(final Episode episode)
  {
    if (episodes.isLoaded(episode.getYear()))
    {
      pager.setCurrentItem(episodes.find(episode.getId()).combined, true);
    }
    else
    {
      episodes = new AllEpisodes();
      episodes.addMissingYears(years);
      episodeId = episode.getId();
      episodeDate = episode.getDate();
      adapter = new Adapter(getActivity(), getChildFragmentManager(), episodes);
      pager.setAdapter(adapter);
      loadDisplayedYear();
    }
  }
  
  /**
   * Hides a visible overlay and dims the UI, or shows a hidden overlay and restores the UI.
   */
  public void imageClicked()
  {
    final boolean isShowing = overlay.getVisibility() == View.VISIBLE;
    
    overlay.setVisibility(isShowing ? View.GONE : View.VISIBLE);
    dimSystemUi(isShowing);
  }
  
  public void onChangedFrame()
  {
    if (overlay.getVisibility() == View.VISIBLE)
    {
      imageClicked();
    }
  }
  
  private void dimSystemUi(final boolean dim)
  {
    // setSystemUiVisibility exists from Ice Cream Sandwich on; older devices skip dimming.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    {
      final View decor = getActivity().getWindow().getDecorView();
      
      if (dim)
      {
        decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
      }
      else
      {
        decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
      }
    }
  }
  
  /**
   * Builds a two-line text of the title and the formatted date, each with its own text appearance;
   * before any adapter exists it shows a loading title.
   */
  private void updateEpisodeOverlay()
  {
    final SpannableStringBuilder builder = new SpannableStringBuilder();
    
    final String title;
    final String date;
    
    if (adapter == null)
    {
      title = "Loading...";
      date = "";
    }
    else
    {
      final Episode episode = adapter.getEpisode(pager.getCurrentItem());
      title = episode.getTitle();
      date = formatter.format(episode.getDate());
    }
    
    builder.append(styledText(R.style.comic_overlay_title, title));
    builder.append("\n");
    builder.append(styledText(R.style.comic_overlay_date, date));
    
    details.setText(builder);
  }
  
  private void openEpisodeImage(final View view)
  {
    final Intent i = new Intent(Intent.ACTION_VIEW);
    i.setData(Uri.parse(episode.getImageUri()));
    startActivity(i);
  }
  
  /**
   * The span covers the whole text with exclusive ends, so text appended later would not take on
   * this style.
   */
  private SpannableString styledText(final int styleResource, final String text)
  {
    final SpannableString result = new SpannableString(text);
    final TextAppearanceSpan style = new TextAppearanceSpan(getActivity(), styleResource);
    
    result.setSpan(style, 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    
    return result;
  }
  
  private class PageChangeListener extends ViewPager.SimpleOnPageChangeListener
  {
    /**
     * The order matters: the episode fields must be updated before loadSurroundingYears and
     * removeSurroundingDeletedEpisodes, which read episodeId and episode. The page fragment may
     * not exist yet, hence the null check on the tag lookup.
     */
    @Override
    public void onPageSelected(final int position)
    {
      updateEpisodeOverlay();
      
      episode = adapter.getEpisode(position);
      ((ParentActivity) getActivity()).onEpisodeSelected(episode);

      final String tag = ComicPagerAdapter.getTag(pager, adapter.getItemId(position));
      final android.support.v4.app.Fragment f = adapter.getFragmentManager().findFragmentByTag(tag);
      if (f != null) {
        ((PageableFragment) f).onSelected();
      }
      
      episodeId   = episode.getId();
      episodeDate = episode.getDate();
      
      loadSurroundingYears();
      removeSurroundingDeletedEpisodes();
    }
  }

  @Override
  @Subscribe
  public void onYearsLoaded(final Bus.YearsLoaded loaded)
  {
    // Only the first non-empty year list is taken; later additions arrive through onYearsChanged.
    if (    (loaded.comicId == comicId)
         && (years == null)
         && !loaded.nonEmptyYearsByDate().isEmpty()
    ) {
      years = loaded.nonEmptyYearsByDate();
      episodes.addMissingYears(years);
      loadDisplayedYear();
      // The displayed year's episodes may have come first, when no years were known to load.
      loadSurroundingYears();
    }
  }

  @Override
  @Subscribe
  public void onEpisodesLoaded(final Bus.EpisodesLoaded loaded)
  {
    // Events for other comics and for years already loaded are ignored, so a repeated load of a
    // year changes nothing.
    if (    (loaded.comicId == comicId)
         && !episodes.isLoaded(loaded.year)
    ) {
      if (isTouchInProgress)
      {
        pendingEpisodesLoaded.add(loaded);
      }
      else
      {
        // A null current episode means nothing has been loaded yet, so this load must place the
        // pager.
        final Episode current = (adapter.getCount() == 0)
          ? null
          : episodes.get(pager.getCurrentItem());
        final List<Episode> freshEpisodes = EpisodesFilter.visibleByDate(loaded.episodes);
        if (freshEpisodes.isEmpty())
        {
          // No visible episodes in the displayed year; fall back to the latest known year. An
          // empty neighbouring year changes nothing.
          if ((years != null) && !years.isEmpty() && (loaded.year == episodeDate.getYear() + 1900))
          {
            // years is sorted ascending, so its last entry is the latest year; a request is
            // skipped when that is already the displayed year.
            final int latestYear = years.get(years.size() - 1).getYear();
            if (latestYear != episodeDate.getYear() + 1900)
            {
              Episodes.cache(comicId, latestYear).load();
            }
          }
        }
        else
        {
          episodes.setEpisodes(loaded.year, freshEpisodes);
          adapter.notifyDataSetChanged();
          if (current == null)
          {
            // Prefers the stored episode; if it is not among the loaded episodes, the last episode
            // of the loaded list is shown instead.
            AllEpisodes.Index position = episodes.find(episodeId);
            if (position == null)
            {
              position = episodes.find(freshEpisodes.get(freshEpisodes.size() - 1).getId());
            }
            
            pager.setCurrentItem(position.combined, false);
            
            // Called directly because ViewPager fires no selection when the position is already
            // current, for example position 0 on the first load.
            pageChangeListener.onPageSelected(position.combined);
            
            // The spinner stays until the first year has been placed.
            spinner.setVisibility(View.GONE);
          }
          else
          {
            // Rechecks the adjacent years for the current episode now that another year is in
            // place.
            loadSurroundingYears();
          }
        }
      }
    }
  }
  
  @Override
  @Subscribe
  public void onEpisodesChanged(final Bus.EpisodesChanged episodes)
  {
    // Only changes to loaded years are applied.
    if (    (episodes.comicId == comicId)
         && this.episodes.isLoaded(episodes.year)
    ) {
      if (isTouchInProgress)
      {
        pendingEpisodesChanged.add(episodes);
      }
      else
      {
        boolean changed = false;
        
        for (final Pair<Episode,Episode> e : episodes.diff.getChanged())
        {
          if (this.episodes.isLoaded(e.second.getYear()))
          {
            if (e.second.getShow())
            {
              this.episodes.replaceOrInsertEpisode(e.second);
            }
            else
            {
              // The hidden copy replaces the shown one first, as remove takes only hidden ones.
              this.episodes.replaceOrInsertEpisode(e.second);
              this.episodes.remove(this.episodes.find(e.first.getId()).combined);
            }
            changed = true;
          }
        }
        
        // Only added episodes marked shown are inserted.
        for (final Episode e : Utils.filter(episodes.diff.getAdded(), (candidate) -> candidate.getShow()))
        {
          if (this.episodes.isLoaded(e.getYear()))
          {
            this.episodes.replaceOrInsertEpisode(e);
            changed = true;
          }
        }
        
        for (final Episode e : episodes.diff.getRemoved())
        {
          // The currently displayed episode is kept even when the diff removes it, so the visible
          // page does not vanish.
          if (e.getId() != episodeId)
          {
            final AllEpisodes.Index i = this.episodes.find(e.getId());
            if (i != null)
            {
              this.episodes.remove(i.combined);
              changed = true;
            }
          }
        }
        
        if (changed)
        {
          // A single notification covers every change applied by the three loops.
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
  
  @Override
  @Subscribe
  public void onYearsChanged(final Bus.YearsChanged years)
  {
    if (    (years.comicId == comicId)
         && (this.years != null)
    ) {
      for (final Pair<Year, Year> y : years.diff.getChanged())
      {
        // Re-requests changed years that have episodes and are already loaded.
        if ((y.second.getCount() > 0) && episodes.isLoaded(y.second.getYear()))
        {
          Episodes.cache(comicId, y.second.getYear()).load();
        }
      }
      if (!years.diff.getAdded().isEmpty())
      {
        episodes.addMissingYears(years.diff.getAdded());
        // The years list gains them too, so its positions keep matching the episodes' years.
        this.years.addAll(years.diff.getAdded());
        // Sorting by year keeps the years list ascending, which the latest-year lookup and
        // loadSurroundingYears rely on.
        Collections.sort(this.years, (left, right) -> Utils.compare(left.getYear(), right.getYear()));
        loadDisplayedYear();
      }
    }
  }
  
  private void loadSurroundingYears()
  {
    if (years != null)
    {
      final AllEpisodes.Index index = episodes.find(episodeId);
      if (index != null)
      {
        // With a buffer of 5, episodes 0 to 4 of a year request the previous year. For a year of
        // 20 episodes the next year is requested when 19 - 5 = 14 is below the index, so for
        // episodes 15 to 19.
        if ((index.episode < YEAR_LOAD_BUFFER) && (index.year > 0))
        {
          final Year prev = years.get(index.year-1);
          if (!episodes.isLoaded(prev.getYear()))
          {
            Episodes.cache(comicId, prev.getYear()).load();
          }
        }
        
        if (((episodes.count(episode.getYear()) - 1) - YEAR_LOAD_BUFFER < index.episode)
         && (index.year < years.size() - 1))
        {
          final Year next = years.get(index.year+1);
          if (!episodes.isLoaded(next.getYear()))
          {
            Episodes.cache(comicId, next.getYear()).load();
          }
        }
      }
    }
  }
  
  /**
   * Removes hidden episodes directly next to the current one, at most one on each side. The later
   * one is removed first, so the earlier neighbour's index stays valid. getIfPresent covers the
   * current episode being the last one.
   */
  private void removeSurroundingDeletedEpisodes()
  {
    if (years != null)
    {
      boolean changed = false;
      final AllEpisodes.Index i = episodes.find(episode.getId());
      
      final Episode after = episodes.getIfPresent(i.combined + 1);
      if ((after != null) && !after.getShow())
      {
        episodes.remove(i.combined + 1);
        changed = true;
      }
      
      if (i.combined > 0)
      {
        final Episode before = episodes.get(i.combined -1);
        if (!before.getShow())
        {
          episodes.remove(i.combined - 1);
          changed = true;
        }
      }
      
      if (changed)
      {
        adapter.notifyDataSetChanged();
      }
    }
  }

}
