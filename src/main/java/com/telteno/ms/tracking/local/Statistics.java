/*
 * Holds one statistics result: StatisticsManager.getStatistics fills the package-private arrays
 * directly, and the getters return those same arrays, which are null until filled.
 */
package com.telteno.ms.tracking.local;

import android.content.Context;

class Statistics implements IStatistics {
  final Context context;
  final StatisticsDatabase database;
  AvDayResult[] avResults;
  BpDayResult[] bpResults;

  public Statistics(Context context, StatisticsDatabase database) {
    this.context = context;
    this.database = database;
  }

  @Override
  public final AvDayResult[] getAvResults() {
    return avResults;
  }

  @Override
  public final BpDayResult[] getBpResults() {
    return bpResults;
  }
}
