/*
 * Both methods keep only the episodes whose getShow flag is true and return them in Episode's
 * natural order; the two run identical steps.
 */
package com.velvivio.app.filters;

import android.support.annotation.NonNull;

import com.velvivio.app.database.Episode;
import com.velvivio.app.utils.Utils;

import java.util.Collections;
import java.util.List;

public class EpisodesFilter {
  @NonNull
  public static List<Episode> visibleByDate(@NonNull List<Episode> episodes) {
    List<Episode> result = Utils.filter(episodes, episode -> episode.getShow());

    // Collections.sort uses Episode's own compareTo, so the ordering rules live there.
    Collections.sort(result);

    return result;
  }

  @NonNull
  public static List<Episode> visible(@NonNull List<Episode> episodes) {
    List<Episode> result = Utils.filter(episodes, episode -> episode.getShow());

    Collections.sort(result);

    return result;
  }
}
