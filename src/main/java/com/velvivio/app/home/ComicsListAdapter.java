/*
 * Supplies a swipeable list of comics, with letter sections for fast scrolling and banner
 * prefetching. updateContents stores the full list, and showAll chooses between all comics and
 * favorites only. Both go through notifyDataSetChanged, which rebuilds the visible list and the
 * sections before telling observers. Each cell shows a title, a banner, an unseen-updates icon, an
 * archive button and a heart that toggles the favorite, and the adapter records whether the latest
 * touch became a swipe.
 */
package com.velvivio.app.home;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.velvivio.app.R;
import com.velvivio.app.archive.ArchiveActivity;
import com.velvivio.app.database.Comic;
import com.velvivio.app.downloaders.Comics;
import com.velvivio.app.utils.ScrollPrefetcher;
import com.velvivio.app.utils.StaleUntilRevalidated;
import com.velvivio.app.utils.Utils;
import com.daimajia.swipe.SimpleSwipeListener;
import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.BaseSwipeAdapter;

import java.util.ArrayList;
import java.util.List;

class ComicsListAdapter extends BaseSwipeAdapter implements SectionIndexer, ScrollPrefetcher.Prefetchable {
  private final Context context;

  /**
   * The full list as last given to updateContents; currentComics is either this same list or a
   * favorites-only filter of it.
   */
  private List<Comic> allComics = new ArrayList<Comic>();
  private List<Comic> currentComics;

  private boolean showingAll = true;
  private final StaleUntilRevalidated imageLoader;

  /**
   * Cleared on each ACTION_DOWN inside a cell and set while a swipe layout moves, so it tells
   * callers whether the current touch became a swipe.
   */
  private boolean hasSwiped = false;

  private Section[] sections;

  ComicsListAdapter(Context context) {
    this.context = context;
    // Until the first notifyDataSetChanged, the visible list is the same object as the full list.
    this.currentComics = allComics;
    this.imageLoader = new StaleUntilRevalidated(context);
  }

  public void showAll(boolean shouldShowAll) {
    this.showingAll = shouldShowAll;

    notifyDataSetChanged();
  }

  public boolean hasSwiped() {
    return hasSwiped;
  }

  @Override
  public int getSwipeLayoutResourceId(int position) {
    return R.id.comics_list_cell;
  }

  @Override
  public View generateView(int position, ViewGroup parent) {
    View view = LayoutInflater.from(context).inflate(R.layout.cell_comics_list, parent, false);
    Holder holder = new Holder(view);

    // The holder rides in the view's tag so fillValues can reuse the looked-up child views when
    // the cell is recycled.
    view.setTag(holder);

    holder.banner.setScaleType(ImageView.ScaleType.CENTER_CROP);

    return view;
  }

  @Override
  public void fillValues(int position, View view) {
    Comic comic = getItem(position);
    Holder holder = (Holder) view.getTag();

    // The updates icon shows whenever the last seen episode id differs from the latest one.
    if (Utils.equal(comic.getLatestSeenEpisodeId(), comic.getLatestEpisodeId())) {
      holder.updates.setVisibility(View.GONE);
    } else {
      holder.updates.setVisibility(View.VISIBLE);
    }

    // Cell views are recycled, so the swipe, long-click and touch listeners are attached once per
    // view; they don't depend on the comic being bound.
    if (holder.listener == null) {
      holder.listener = new Listener();

      holder.swipe.addSwipeListener(holder.listener);

      holder.swipe.setOnLongClickListener(ignored -> {
        holder.swipe.toggle();
        return true;
      });
      // Returning false leaves the touch for the swipe layout to handle.
      holder.swipe.setOnTouchListener((touched, motionEvent) -> {
        if (motionEvent.getActionMasked() == MotionEvent.ACTION_DOWN) {
          hasSwiped = false;
        }
        return false;
      });
    }

    holder.title.setText(comic.getTitle());

    imageLoader.load(comic.getBannerUri(), holder.banner);

    // Click listeners are set on every bind because they capture the comic at this position.
    holder.archives.setOnClickListener(clicked -> {
      context.startActivity(ArchiveActivity.newIntent(context, comic.getId(), comic.getTitle()));
    });

    holder.heart.setBackgroundColor(comic.isFavorite() ? Color.RED : Color.WHITE);
    holder.heart.setOnClickListener(heartView -> {
      Comics.markComicAsFavorite(comic, !comic.isFavorite());

      heartView.setBackgroundColor(comic.isFavorite() ? Color.RED : Color.WHITE);

      // After 300 ms the cell closes. In favorites-only mode the list is rebuilt only once the
      // close finishes, so an unfavorited comic disappears after the cell has shut rather than
      // mid-animation.
      holder.swipe.postDelayed(() -> {
        if (showingAll) {
          holder.swipe.close(true);
        } else {
          holder.listener.afterClose = () -> {
            ComicsListAdapter.this.notifyDataSetChanged();
          };
          holder.swipe.close(true);
        }
      }, 300);

    });
  }

  @Override
  public Comic getItem(int position) {
    return currentComics.get(position);
  }

  @Override
  public void prefetch(int position) {
    imageLoader.prefetch(getItem(position).getBannerUri());
  }

  public void updateContents(List<Comic> updates) {
    // Stored as given; the filtered view and the sections are derived in notifyDataSetChanged.
    allComics = updates;

    notifyDataSetChanged();
  }

  @Override
  public void notifyDataSetChanged() {
    if (showingAll) {
      currentComics = allComics;
    } else {
      currentComics = Utils.filter(allComics, comic -> comic.isFavorite());
    }

    // Sections are rebuilt before observers are notified, as the fast scroller reads them then.
    List<Section> tmp = new ArrayList<>();
    Section last = null;
    int index = 0;
    int size = currentComics.size();

    for (; index < size; ++index) {
      Comic comic = getItem(index);

      // A new section starts whenever a title doesn't begin with the previous section's letter, so
      // "Alpha", "Apex", "Bravo" give sections A at 0 and B at 2. The check is case-sensitive, and
      // substring needs non-empty titles.
      if (last == null || !comic.getTitle().startsWith(last.value)) {
        last = new Section(index, comic.getTitle().substring(0, 1));
        tmp.add(last);
      }
    }

    sections = tmp.toArray(new Section[tmp.size()]);

    super.notifyDataSetChanged();
  }

  @Override
  public long getItemId(int position) {
    // Ids come from the comic itself, which lets hasStableIds return true across filtering.
    return getItem(position).getId();
  }

  @Override
  public int getCount() {
    return currentComics.size();
  }


  @Override
  public boolean hasStableIds() {
    return true;
  }

  @Override
  public Object[] getSections() {
    return sections;
  }

  @Override
  public int getPositionForSection(int which) {
    // which must be a valid index into the sections built by the last notifyDataSetChanged.
    return sections[which].position;
  }

  @Override
  public int getSectionForPosition(int position) {
    // The last section starting at or before the position contains it
    for (int i = sections.length - 1;i >= 0;--i) {
      if (position >= sections[i].position) {
        return i;
      }
    }

    // The first section always starts at 0, so this is reached only for a negative position or an
    // empty list, where it yields -1.
    return sections.length - 1;
  }

  /**
   * One fast-scroll entry: the first position whose title starts with value; toString supplies the
   * label shown.
   */
  private static class Section {
    final int position;
    final String value;

    private Section(int position, String value) {
      this.position = position;
      this.value = value;
    }

    @Override
    public String toString() {
      return value;
    }
  }

  private class Listener extends SimpleSwipeListener {
    /**
     * A one-shot action run on the next close and then cleared, so later closes of a recycled cell
     * don't repeat it.
     */
    Runnable afterClose;

    @Override
    public void onUpdate(SwipeLayout layout, int leftOffset, int topOffset) {
      // Dragging cancels any pending long press so the cell doesn't toggle as well as slide.
      layout.cancelLongPress();

      hasSwiped = true;
    }

    @Override
    public void onClose(SwipeLayout layout) {
      if (afterClose != null) {
        afterClose.run();
        afterClose = null;
      }
    }
  }

  /**
   * Caches the child views of one cell together with its swipe listener, which fillValues creates
   * on first bind.
   */
  class Holder {
    Listener listener;

    final SwipeLayout swipe;
    final View heart;
    final ImageView banner;
    final TextView title;
    final ImageView updates;
    final ImageView archives;

    Holder(View view) {
      this.swipe = (SwipeLayout) view.findViewById(R.id.comics_list_cell);
      this.heart = view.findViewById(R.id.heart);
      this.banner = (ImageView) view.findViewById(R.id.banner);
      this.title = (TextView) view.findViewById(R.id.title);
      this.updates = (ImageView) view.findViewById(R.id.updates);
      this.archives = (ImageView) view.findViewById(R.id.archives);
    }
  }
}
