/*
 * Counts anti-malware infections per calendar day by reading scan jobs from this app's
 * ScanContentProvider. The window starts at local midnight dayCount − 1 days back. Only jobs whose
 * c11 time stamp is at or after that instant are fetched, and each job's c7 value is added to the
 * slot for its day. StatisticsManager.getStatistics adds the returned array, index by index, into
 * its own per-day counts.
 */
package com.telteno.ms.tracking.local;

import android.arch.lifecycle.LiveData$2;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.Calendar;

final class AvStatistics {
  /**
   * Returns AV scan results for the given number of days, ending today.
   */
  public static AvDayResult[] collectDayResults(final Context context, final int dayCount) {
    // dayCount must not be negative, since it sizes the array; every slot is filled so callers
    // never meet a null entry, even for days without jobs.
    AvDayResult[] results = new AvDayResult[dayCount];

    for (int ix = 0; ix < results.length; ix++) {
      results[ix] = new AvDayResult();
    }

    // Calculate calendar day-date of the beginning of the range.
    Calendar calendar = Calendar.getInstance();
    calendar.set(Calendar.HOUR_OF_DAY, 0);
    calendar.set(Calendar.MINUTE, 0);
    calendar.set(Calendar.SECOND, 0);
    calendar.set(Calendar.MILLISECOND, 0);
    // Day count includes the current day: -29 produces a 30-day time span.
    if (dayCount > 1) {
      // A dayCount of 0 or 1 skips the shift, so the window is today alone.
      calendar.add(Calendar.DAY_OF_MONTH, -(dayCount - 1));
    }
    LiveData$2.ॱ("statisticsStartDate", calendar);
    final long STATISTICS_START = calendar.getTimeInMillis();

    final String[] projection = { "_id", "c11", "c7" };
    final String[] selectionArgs = { Long.toString(STATISTICS_START) };

    Uri uri = Uri.parse("content://" + context.getPackageName() + ".ScanContentProvider/jobs");

    // The selection has no upper bound; a null cursor returns the freshly created slots unchanged.
    Cursor cursor = context.getContentResolver().query(uri, projection, "c11 >= ? ", selectionArgs, null);
    if (cursor != null) {
      try {
        if (cursor.moveToFirst()) {
          do {
            // Indexes follow the projection order: 1 is c11 (end time), 2 is c7 (the job's infections).
            final long timeStamp = cursor.getLong(1);
            final int jobInfected = cursor.getInt(2);

            Calendar jobCalendar = Calendar.getInstance();
            jobCalendar.setTimeInMillis(timeStamp);
            LiveData$2.ॱ("jobDate", jobCalendar);
            jobCalendar.set(Calendar.HOUR_OF_DAY, 0);
            jobCalendar.set(Calendar.MINUTE, 0);
            jobCalendar.set(Calendar.SECOND, 0);
            jobCalendar.set(Calendar.MILLISECOND, 0);
            LiveData$2.ॱ("jobDate", jobCalendar);

            int dayIx = LiveData$2.ˊ(calendar, jobCalendar);
            // Jobs whose returned index falls outside the window are skipped rather than
            // overrunning the array.
            if (dayIx < 0 || dayIx >= results.length) {
              continue;
            }

            AvDayResult dayResult = results[dayIx];

            dayResult.infected += jobInfected;
            dayResult.repairNeeded = dayResult.repairNeeded;
          }
          while (cursor.moveToNext());
        }
      } finally {
        cursor.close();
      }
    }
    return results;
  }
}
