/*
 * Stores tracking items in StatisticsDatabase and folds them into per-day statistics. addItem
 * first deletes rows older than 31 days, at most once a day while this instance lives, then
 * filters and inserts the item. getStatistics reads the rows in the requested window and counts
 * them into per-day anti-malware and blocking results. It then adds the scan-job counts from
 * AvStatistics. Both methods are synchronized on the instance, so a cleanup or insert never
 * interleaves with a read through this object.
 */
package com.telteno.ms.tracking.local;

import android.arch.lifecycle.LiveData$2;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.Calendar;
import java.util.List;

import app.core.Clock;

class StatisticsManager {
  private final Context context;
  private final StatisticsDatabase database;
  /**
   * Kept only in memory, so each new instance runs a cleanup on its first addItem.
   */
  private Calendar lastCleanup = null;
  private static long DAY_MILLIS = 1 * 24 * 60 * 60 * 1000;

  public StatisticsManager(Context context) {
    this.context = context;
    database = new StatisticsDatabase(context);
  }

  public final synchronized void addItem(StatisticsItem item) {
    // housekeep old items; -1000 means the clock has no emulated time set
    Clock current = Clock.getInstance();
    Calendar c = Calendar.getInstance();
    if (current.overrideTime != -1000L) {
      c.setTimeInMillis(current.overrideTime);
    }
    c.add(Calendar.DAY_OF_MONTH, -1);
    // Cleanup runs when none has run yet, or when the last one was more than a day before the
    // current, possibly emulated, time.
    if (lastCleanup == null || lastCleanup.compareTo(c) < 0) {
      Clock clock = Clock.getInstance();
      long now = clock.overrideTime == -1000L ? System.currentTimeMillis() : clock.overrideTime;
      // 31 × 86,400,000 = 2,678,400,000 ms, so rows stamped more than 31 days before now are
      // deleted; that is one day more than the 30-day window LocalTracker requests.
      long cleanupTimes = now - DAY_MILLIS * 31L;
      SQLiteDatabase db = database.getWritableDatabase();
      db.delete("t1", "c1< ?", new String[] { String.valueOf(cleanupTimes) });
      // cleanup will be attempted again by the next day
      Clock cc = Clock.getInstance();
      Calendar next = Calendar.getInstance();
      if (cc.overrideTime != -1000L) {
        next.setTimeInMillis(cc.overrideTime);
      }
      lastCleanup = next;
    }

    // Type 33 items are stored only with a package name and a nonzero install time, and only once
    // per package and install-time pair, so repeated detections of the same install count once.
    if (item.type == 33) {
      if (TextUtils.isEmpty(item.packageName) || item.installTime == null || item.installTime == 0) {
        return;
      }
      if (database.hasItem(item.packageName, item.installTime)) {
        return;
      }
    }
    SQLiteDatabase db = database.getWritableDatabase();
    ContentValues values = new ContentValues();
    values.put("c1", item.time);
    values.put("c2", item.type);
    values.put("c3", item.extra1);
    values.put("c4", item.extra2);
    values.put("c5", item.installTime);
    values.put("c6", item.packageName);
    db.insert("t1", null, values);
  }

  public final synchronized IStatistics getStatistics(int dayCount) {
    Statistics statistics = new Statistics(context, database);
    // A dayCount of 0 or below is treated as a single day, today.
    int size = dayCount <= 0 ? 1 : dayCount;
    statistics.avResults = new AvDayResult[size];
    statistics.bpResults = new BpDayResult[size];
    for (int ix = 0; ix < size; ix++) {
      statistics.avResults[ix] = new AvDayResult();
      statistics.bpResults[ix] = new BpDayResult();
    }

    // Calculate calendar day-date of the beginning of the range.
    Calendar calendar = Calendar.getInstance();
    calendar.set(Calendar.HOUR_OF_DAY, 0);
    calendar.set(Calendar.MINUTE, 0);
    calendar.set(Calendar.SECOND, 0);
    calendar.set(Calendar.MILLISECOND, 0);
    // Day count includes the current day: -29 produces a 30-day time span.
    if (dayCount > 1) {
      calendar.add(Calendar.DAY_OF_MONTH, -(dayCount - 1));
    }
    LiveData$2.ॱ("statisticsStartDate", calendar);

    final long STATISTICS_START = calendar.getTimeInMillis();
    // The end is wall-clock time, not the emulated clock used when items are stamped.
    final long STATISTICS_END = System.currentTimeMillis();

    // Get items from backing database
    final List<StatisticsItem> items = statistics.database.queryItems(STATISTICS_START, STATISTICS_END);

    for (StatisticsItem item : items) {
      final long timeStamp = item.time;
      Calendar itemCalendar = Calendar.getInstance();
      itemCalendar.setTimeInMillis(timeStamp);
      LiveData$2.ॱ("itemDate", itemCalendar);
      itemCalendar.set(Calendar.HOUR_OF_DAY, 0);
      itemCalendar.set(Calendar.MINUTE, 0);
      itemCalendar.set(Calendar.SECOND, 0);
      itemCalendar.set(Calendar.MILLISECOND, 0);
      LiveData$2.ॱ("itemDate", itemCalendar);

      // Items whose returned index falls outside the result arrays are skipped.
      int dayIx = LiveData$2.ˊ(calendar, itemCalendar);
      if (dayIx < 0 || dayIx >= statistics.avResults.length) {
        continue;
      }

      // Fill results for this day
      BpDayResult bpDayResult = statistics.bpResults[dayIx];
      AvDayResult avDayResult = statistics.avResults[dayIx];

      int opCode = item.type;
      // Type 32 counts as blocked, 11 as notified and 33 as infected; a 33 item whose extra1, the
      // detection flags, equals 3 also counts as needing repair.
      if (opCode == 32) {
        bpDayResult.blocked += 1;
      } else if (opCode == 11) {
        bpDayResult.notified += 1;
      } else if (opCode == 33) {
        avDayResult.infected += 1;
        if (item.extra1 == 3) {
          avDayResult.repairNeeded += 1;
        }
      }
    } // for all items

    // Get anti-malware statistics from the scan content provider
    AvDayResult[] avDayResults = AvStatistics.collectDayResults(statistics.context, size);
    // Both arrays have size entries and come from the same start-date calculation, so slot ix in
    // each stands for the same day.
    for (int ix = 0; ix < avDayResults.length; ix++) {
      final AvDayResult recorded = statistics.avResults[ix];
      final AvDayResult current = avDayResults[ix];
      recorded.infected += current.infected;
      recorded.repairNeeded += current.repairNeeded;
      recorded.suspicious += current.suspicious;
    }
    return statistics;
  }
}
