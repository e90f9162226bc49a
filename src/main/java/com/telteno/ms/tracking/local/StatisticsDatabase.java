/*
 * Keeps tracking items in SQLite table t1, one row per item, with its time stamp in c1, which is
 * indexed for range reads. queryItems returns the rows of an inclusive time range in time order.
 * hasItem tells whether a row with a given install time and package name exists. Both methods
 * swallow database errors, so callers get an empty or partial list, or false.
 */
package com.telteno.ms.tracking.local;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

class StatisticsDatabase extends SQLiteOpenHelper {
  static final class StatisticsTableColumns {
    private StatisticsTableColumns() {
    }
  }

  public StatisticsDatabase(Context context) {
    // The last argument is the schema version that SQLiteOpenHelper compares with the stored one
    // to decide whether onUpgrade runs.
    super(context, "d151007", null, 16300000);
  }

  /**
   * Queries items whose time stamps lie between the given bounds, inclusive.
   */
  public final List<StatisticsItem> queryItems(long left, long right) {
    List<StatisticsItem> result = new ArrayList<StatisticsItem>();

    String query = "c1>=? AND c1<=?";
    String[] args = new String[] { String.valueOf(left), String.valueOf(right) };
    String orderBy = "c1";

    Cursor cursor = null;
    try {
      SQLiteDatabase db = getReadableDatabase();
      cursor = db.query("t1", null, query, args, null, null, orderBy);
      int c1idx = cursor.getColumnIndex("c1");
      int c2idx = cursor.getColumnIndex("c2");
      int c3idx = cursor.getColumnIndex("c3");
      int c4idx = cursor.getColumnIndex("c4");
      int c5idx = cursor.getColumnIndex("c5");
      int c6idx = cursor.getColumnIndex("c6");

      if (cursor.moveToFirst()) {
        do {
          StatisticsItem item = new StatisticsItem(cursor.getLong(c1idx),
              cursor.getInt(c2idx), cursor.getInt(c3idx), cursor.getInt(c4idx),
              cursor.getLong(c5idx), cursor.getString(c6idx));
          result.add(item);
        }
        while (cursor.moveToNext());
      }
    } catch (SQLException e) {
      // application should live despite of error
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }

    return result;
  }

  public final boolean hasItem(String packageName, long installTime) {
    if (TextUtils.isEmpty(packageName)) {
      return false;
    }
    String query = "c5 = ? AND c6 = ?";
    String[] args = new String[] { String.valueOf(installTime), packageName };
    boolean found = false;
    try {
      SQLiteDatabase db = getReadableDatabase();
      // An error here yields false, so addItem inserts the item even though a matching row may
      // already exist.
      long count = DatabaseUtils.queryNumEntries(db, "t1", query, args);
      found = (count > 0);
    } catch (SQLException e) {
      // application should live despite of error
    }
    return found;
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    db.execSQL("CREATE TABLE IF NOT EXISTS t1 (" +
          "c1 INTEGER NOT NULL," + // time stamp
          "c2 INTEGER NOT NULL," + // item type
          "c3 INTEGER," +
          "c4 INTEGER," +
          "c5 INTEGER," +
          "c6 TEXT" +
        ");");
    // The index on c1 serves the time-range reads in queryItems and the age-based deletes in
    // StatisticsManager.
    db.execSQL("CREATE INDEX IF NOT EXISTS timeStampIndex ON t1(c1)");
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    // Databases older than this version get only the c6 column added; c1 to c5 must already exist.
    if (oldVersion < 16300000) {
      db.execSQL("ALTER TABLE t1 ADD COLUMN c6 TEXT;");
    }
  }
}
