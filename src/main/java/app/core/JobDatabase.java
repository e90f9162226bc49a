/*
 * Stores jobs (t1), infections (t2) and a third table (t3) in SQLite, encrypting the listed
 * columns of each with a StringCipher built from the device's ANDROID_ID and the package name.
 * insertRow and updateRows encrypt those columns before writing. Selection arguments go through
 * LearnMoreConfig.transformWhereArgs. queryRows copies results into a MatrixCursor with the
 * encrypted columns decrypted. Each accessor is synchronized on this object and opens the shared
 * database lazily. On construction stored encrypted values are test-decrypted, and if any fails
 * all three tables are dropped and recreated empty.
 */
package app.core;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.Settings;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * Local database for jobs and infections, with selected columns encrypted.
 */
@SuppressLint("HardwareIds")
public final class JobDatabase extends SQLiteOpenHelper {

    /**
     * Database file name.
     */
    private static final String DB_FILENAME = "jobs";

    /**
     * Database version number.
     */
    private static final int DB_VERSION = 13;

    /**
     * Table 1 name.
     */
    private static final String C_TABLE1 = "t1";

    /**
     * Table 2 name.
     */
    private static final String C_TABLE2 = "t2";

    /**
     * Table 3 name.
     */
    private static final String C_TABLE3 = "t3";
    /**
     * Not a real table: a cipherFields key whose set joins t2's and t3's encrypted columns, used
     * by queryRows when the table name is not a known key.
     */
    private static final String C_TABLE_COMBINED = "combined";

    /**
     * Fields encrypted in t1.
     */
    private static final String C_TABLE1_FIELD3 = "c3";
    /**
     * Names are lowercase because queryRows lowercases column names before looking them up.
     */
    private static final String C_TABLE1_FIELD9 = "c9";
    private static final String C_TABLE2_FIELD2 = "c2";
    private static final String C_TABLE2_FIELD3 = "c3";
    private static final String C_TABLE2_FIELD4 = "c4";
    private static final String C_TABLE3_FIELD1 = "cad1";
    private static final String C_TABLE3_FIELD2 = "cad2";
    private static final String C_TABLE3_FIELD3 = "cad3";

    /**
     * Opened on first use by whichever synchronized accessor runs first, then kept.
     */
    private SQLiteDatabase db = null;
    final StringCipher codec;

    /**
     * Columns to encrypt and decrypt.
     */
    private final HashMap<String, HashSet<String>> cipherFields;

    /**
     * Constructor.
     *
     * @param context For context.
     */
    JobDatabase(final Context context) {
        super(context, DB_FILENAME, null, DB_VERSION);
        // checkTables below test-decrypts the stored values with this cipher.
        codec = new StringCipher(
                Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID), context.getPackageName());
        // Maps each table to its encrypted columns; a table without an entry is written without
        // encryption.
        cipherFields = new HashMap<>(3);
        cipherFields.put(C_TABLE1, new HashSet<String>(2));
        cipherFields.get(C_TABLE1).add(C_TABLE1_FIELD3);
        cipherFields.get(C_TABLE1).add(C_TABLE1_FIELD9);
        cipherFields.put(C_TABLE2, new HashSet<String>(3));
        cipherFields.get(C_TABLE2).add(C_TABLE2_FIELD2);
        cipherFields.get(C_TABLE2).add(C_TABLE2_FIELD3);
        cipherFields.get(C_TABLE2).add(C_TABLE2_FIELD4);
        cipherFields.put(C_TABLE3, new HashSet<String>(3));
        cipherFields.get(C_TABLE3).add(C_TABLE3_FIELD1);
        cipherFields.get(C_TABLE3).add(C_TABLE3_FIELD2);
        cipherFields.get(C_TABLE3).add(C_TABLE3_FIELD3);
        // For encryption of Cursor only.
        cipherFields.put(C_TABLE_COMBINED, new HashSet<String>(6));
        cipherFields.get(C_TABLE_COMBINED).add(C_TABLE2_FIELD2);
        cipherFields.get(C_TABLE_COMBINED).add(C_TABLE2_FIELD3);
        cipherFields.get(C_TABLE_COMBINED).add(C_TABLE2_FIELD4);
        cipherFields.get(C_TABLE_COMBINED).add(C_TABLE3_FIELD1);
        cipherFields.get(C_TABLE_COMBINED).add(C_TABLE3_FIELD2);
        cipherFields.get(C_TABLE_COMBINED).add(C_TABLE3_FIELD3);
        // Runs last so codec and cipherFields are ready; opening the database may run onCreate or
        // onUpgrade first. If any stored value fails to decrypt, every row of t1, t2 and t3 is
        // discarded.
        if (!checkTables()) {
            recreateTables();
        }
    }

    @Override
    public void onCreate(final SQLiteDatabase db) {

        // t2's c2 is UNIQUE ON CONFLICT REPLACE, so inserting an existing c2 value deletes the old
        // row instead of failing; the check applies to the stored, encrypted value.
        db.execSQL("create table " + C_TABLE1 + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, c1 INTEGER NOT NULL, c2 INTEGER NOT NULL, c3 TEXT, c5 INTEGER, c6 INTEGER, c7 INTEGER, c8 INTEGER, c9 TEXT, c4 INTEGER, c10 INTEGER DEFAULT 0, c11 INTEGER,c12 INTEGER );");
        db.execSQL("create table " + C_TABLE2 + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, c1 INTEGER NOT NULL, c2 TEXT NOT NULL UNIQUE ON CONFLICT REPLACE, c4 TEXT NOT NULL, c5 INTEGER NOT NULL, c3 TEXT, c6 INTEGER DEFAULT 0,c7 INTEGER DEFAULT 0,c8 INTEGER DEFAULT 0);");
        db.execSQL("create table if not exists " + C_TABLE3 + " ( _id INTEGER PRIMARY KEY AUTOINCREMENT, cad1 TEXT ,cad2 TEXT ,cad3 TEXT ,cad4 INTEGER DEFAULT 0 ,cad5 INTEGER DEFAULT 0 ,cad6 INTEGER DEFAULT 0 ,cad7 INTEGER DEFAULT 0 ,cad8 INTEGER NOT NULL ,cad9 INTEGER DEFAULT 0 ,cad10 INTEGER ,cad11 INTEGER ,cad12 INTEGER DEFAULT 0);");

    }

    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        // Up to version 10 the data lived in tables named jobs and infections: the new tables are
        // created, rows are copied with old column names mapped to new ones and the encrypted
        // columns handed over with the codec, and only then are the old tables dropped.
        if (oldVersion <= 10 && newVersion >= 11) {
            db.execSQL("create table " + C_TABLE1 + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, c1 INTEGER NOT NULL, c2 INTEGER NOT NULL, c3 TEXT, c5 INTEGER, c6 INTEGER, c7 INTEGER, c8 INTEGER, c9 TEXT, c4 INTEGER, c10 INTEGER DEFAULT 0, c11 INTEGER,c12 INTEGER );");
            db.execSQL("create table " + C_TABLE2 + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, c1 INTEGER NOT NULL, c2 TEXT NOT NULL UNIQUE ON CONFLICT REPLACE, c4 TEXT NOT NULL, c5 INTEGER NOT NULL, c3 TEXT, c6 INTEGER DEFAULT 0,c7 INTEGER DEFAULT 0,c8 INTEGER DEFAULT 0);");
            final Map<String, String> oldtable1 = new HashMap<>();
            oldtable1.put("_id", "_id");
            oldtable1.put("jobtype", "c1");
            // These constants resolve to c2, c3 and c4, so status, path and stop_on_error land in
            // t1's c2, c3 and c4; in t1, c3 and c9 are encrypted.
            oldtable1.put("status", C_TABLE2_FIELD2);
            oldtable1.put("path", C_TABLE2_FIELD3);
            oldtable1.put("stop_on_error", C_TABLE2_FIELD4);
            oldtable1.put("latesterror", "c5");
            oldtable1.put("currentscancount", "c6");
            oldtable1.put("infectioncount", "c7");
            oldtable1.put("totalnumberoffiles", "c8");
            oldtable1.put("packagename", C_TABLE1_FIELD9);
            LearnMoreConfig.copyTable(db, "jobs", C_TABLE1, oldtable1, codec, cipherFields.get(C_TABLE1));
            final Map<String, String> oldtable2 = new HashMap<>();
            oldtable2.put("_id", "_id");
            oldtable2.put("jobid", "c1");
            oldtable2.put("filePath", "c2");
            oldtable2.put("infectionname", "c4");
            oldtable2.put("infectionType", "c5");
            oldtable2.put("packagename", "c3");
            oldtable2.put("is_deleted", "c6");
            oldtable2.put("is_filtered", "c7");
            oldtable2.put("is_installed_pkg", "c8");
            LearnMoreConfig.copyTable(db, "infections", C_TABLE2, oldtable2, codec, cipherFields.get(C_TABLE2));
            db.execSQL("DROP TABLE IF EXISTS " + "jobs");
            db.execSQL("DROP TABLE IF EXISTS " + "infections");
        } else if (oldVersion == 11 && newVersion >= 12) {
            db.execSQL("ALTER TABLE " + C_TABLE1 + " ADD COLUMN c10 INTEGER DEFAULT 0;");
            db.execSQL("ALTER TABLE " + C_TABLE1 + " ADD COLUMN c11 INTEGER");
            db.execSQL("ALTER TABLE " + C_TABLE1 + " ADD COLUMN c12 INTEGER");
            db.execSQL("create table if not exists " + C_TABLE3 + " ( _id INTEGER PRIMARY KEY AUTOINCREMENT, cad1 TEXT ,cad2 TEXT ,cad3 TEXT ,cad4 INTEGER DEFAULT 0 ,cad5 INTEGER DEFAULT 0 ,cad6 INTEGER DEFAULT 0 ,cad7 INTEGER DEFAULT 0 ,cad8 INTEGER NOT NULL ,cad9 INTEGER DEFAULT 0 ,cad10 INTEGER ,cad11 INTEGER ,cad12 INTEGER DEFAULT 0);");
        }

        // Applies to every older version so t3 exists after any upgrade: 10 to 13 takes the first
        // branch, which makes no t3, and then this block; 12 to 13 runs only this block.
        if (oldVersion < 13) {
            db.execSQL("create table if not exists " + C_TABLE3 + " ( _id INTEGER PRIMARY KEY AUTOINCREMENT, cad1 TEXT ,cad2 TEXT ,cad3 TEXT ,cad4 INTEGER DEFAULT 0 ,cad5 INTEGER DEFAULT 0 ,cad6 INTEGER DEFAULT 0 ,cad7 INTEGER DEFAULT 0 ,cad8 INTEGER NOT NULL ,cad9 INTEGER DEFAULT 0 ,cad10 INTEGER ,cad11 INTEGER ,cad12 INTEGER DEFAULT 0);");

        }
    }

    @Override
    public SQLiteDatabase getWritableDatabase() {

        // Retry opening the database while the retry policy allows it
        final RetryPolicy dbRetryPolicy =
                new RetryPolicy(new int[]{250, 350});
        SQLiteDatabase writableDb;
        // Retries only SQLiteException, for as long as RetryPolicy.shouldRetry allows; once it
        // refuses, the last exception is rethrown.
        while (true) {
            try {
                writableDb = super.getWritableDatabase();
                break;
            } catch (final SQLiteException ex) {
                if (!dbRetryPolicy.shouldRetry()) {
                    throw ex;
                }
            }
        }
        return writableDb;
    }

    /**
     * Query the database.
     *
     * @param table         Table name to query.
     * @param projection    Projection identifiers.
     * @param selection     Selection arguments, placeholders allowed.
     * @param selectionArgs Set of replacements for the placeholders.
     * @param sortOrder     Sort order.
     * @return A Cursor.
     */
    synchronized Cursor queryRows(final String table, final String[] projection,
                                  final String selection, final String[] selectionArgs, final String sortOrder) {
        if (db == null) {
            db = this.getWritableDatabase();
        }

        String[] whereArgs = null;
        // Rows come back in _id order unless a non-empty sortOrder is given.
        String orderBy = "_id";

        if (sortOrder != null && !sortOrder.isEmpty()) {
            orderBy = sortOrder;
        }

        String tablename = table;

        // Unknown table names decrypt by the combined set, so a column named c2, c3, c4 or cad1 to
        // cad3 is decrypted whatever table it comes from.
        if (!cipherFields.containsKey(table)) {
            tablename = C_TABLE_COMBINED;
        }

        // Encrypted columns of the table, or of all tables when the table is unknown
        final HashSet<String> ciphers = cipherFields.get(tablename);

        // Replace where args for filtered columns
        if (selection != null && selectionArgs != null) {

            // Arguments are transformed only when both selection and arguments are present;
            // otherwise whereArgs stays null.
            whereArgs = LearnMoreConfig.transformWhereArgs(
                    codec, ciphers, selection, selectionArgs);

        }
        Cursor databasecursor = null;
        try {
            databasecursor = db.query(table, projection, selection, whereArgs, null, null, orderBy);
        } catch (final SQLException ignored) {
            ignored.getMessage();
            // A failed query yields null rather than a cursor, so callers must check for it.
            return null;
        }
        // Decryption routine

        MatrixCursor mc;

        try {
            mc = new MatrixCursor(databasecursor.getColumnNames());
            final Object[] values = new Object[databasecursor.getColumnCount()];

            while (databasecursor.moveToNext()) {


                for (int i = 0; i < databasecursor.getColumnCount(); i++) {


                    // An encrypted column is decrypted from its string; every other column is read
                    // with getLong and stored as a Long.
                    if (ciphers.contains(databasecursor.getColumnName(i).toLowerCase())) {

                        values[i] = codec.decrypt(databasecursor.getString(i));
                    } else {
                        values[i] = databasecursor.getLong(i);
                    }
                }
                mc.addRow(values);

            }

        } finally {

            // Close original cursor, only the MatrixCursor is returned
            if (databasecursor != null) {
                // The source cursor is closed even if decryption throws; only the in-memory copy
                // is returned.
                databasecursor.close();
            }

        }

        return mc;
    }

    /**
     * Insert row to database.
     *
     * @param table String The table name.
     * @param cv    ContentValues What to insert.
     * @return long The row ID number.
     */
    synchronized long insertRow(final String table, final ContentValues cv) {
        if (db == null) {
            db = this.getWritableDatabase();
        }
        long rowId = 0;
        try {
            final HashSet<String> ciphers = cipherFields.get(table);

            // Works on a copy so the caller's values stay plain; each encrypted column present is
            // overwritten with its encrypted string.
            final ContentValues enc = new ContentValues(cv);

            // Encrypt values of the encrypted columns
            if (ciphers != null) {
                for (final String key : ciphers) {
                    if (cv.containsKey(key)) {
                        enc.put(key, codec.encrypt(cv.getAsString(key)));
                    }

                }
            }

            rowId = db.insert(table, null, enc);

        } catch (final SQLiteException exp) {
            exp.getMessage();
            // Returns -1 on SQLiteException, the same value SQLiteDatabase.insert reports for its
            // own failures.
            rowId = -1;
        }
        return rowId;
    }

    /**
     * Delete a row from database.
     *
     * @param table         Table name.
     * @param selection     Where-expression.
     * @param selectionArgs Set of args for placeholders.
     * @return Number of affected rows.
     */
    synchronized int deleteRows(final String table, final String selection, final String[] selectionArgs) {
        if (db == null) {
            db = this.getWritableDatabase();
        }
        int rxc = 0;
        try {
            String[] whereArgs = null;
            // Unlike updateRows, the arguments always pass through transformWhereArgs, even when
            // selection or arguments are null.
            final HashSet<String> ciphers = cipherFields.get(table);
            // Replace where args for filtered columns
            whereArgs = LearnMoreConfig.transformWhereArgs(codec, ciphers, selection, selectionArgs);
            rxc = db.delete(table, selection, whereArgs);
        } catch (final SQLiteException exp) {
            exp.getMessage();
            // -1 signals failure, distinct from 0 rows deleted.
            rxc = -1;
        }
        return rxc;
    }

    /**
     * Update row(s).
     *
     * @param table         String: The name of the table.
     * @param values        What to update.
     * @param selection     Where-expression.
     * @param selectionArgs Set of args for placeholders.
     * @return The count of affected rows.
     */
    public synchronized int updateRows(final String table, final ContentValues values, final String selection, final String[] selectionArgs) {
        if (db == null) {
            db = this.getWritableDatabase();
        }
        int rows = 0;
        try {
            String[] whereArgs = null;
            // Where arguments are transformed before the values are encrypted; both steps use the
            // table's cipher set.
            if (selection != null && selectionArgs != null) {
                final HashSet<String> ciphers = cipherFields.get(table);

                // Replace where args for filtered columns
                whereArgs = LearnMoreConfig.transformWhereArgs(
                        codec, ciphers, selection, selectionArgs);
            }

            // Encrypt values that shouldn't be plaintext
            final HashSet<String> ciphers = cipherFields.get(table);
            // The copy keeps the caller's values in plain form.
            final ContentValues enc = new ContentValues(values);

            if (ciphers != null) {
                for (final String key : ciphers) {
                    if (values.containsKey(key)) {
                        enc.put(key, codec.encrypt(values.getAsString(key)));
                    }
                }
            }
            rows = db.update(table, enc, selection, whereArgs);
        } catch (final SQLiteException exp) {
            exp.getMessage();
            rows = -1;
        }
        return rows;
    }

    /**
     * Count rows in given table.
     *
     * @param tableName Table name as a string.
     * @return The count of the rows in a table.
     */
    synchronized long countRows(final String tableName) {
        Cursor c2 = null;
        // Stays -1 when the query fails or returns no row; tableName is concatenated into the SQL,
        // so it must be a table name.
        long count = -1;
        try {
            if (db == null) {
                db = this.getWritableDatabase();
            }
            final String sql = "select count(*) from " + tableName;
            c2 = db.rawQuery(sql, null);
            if (c2 != null) {
                if (c2.moveToFirst()) {
                    count = c2.getLong(0);
                }
            }
        } catch (final SQLException exp) {

            exp.getMessage();
            count = -1;
        } finally {
            if (c2 != null) {
                c2.close();
            }
        }
        return count;
    }


    synchronized void execSql(final String sql) {
        if (db == null) {
            db = this.getWritableDatabase();
        }

        try {
            db.execSQL(sql);
        } catch (final SQLiteException exp) {
            // A failing statement is ignored and the caller gets no sign of it.
            return;
        }
    }

    private synchronized void recreateTables() {
        if (db == null) {
            db = this.getWritableDatabase();
        }

        // Drops all three tables, losing their rows, then rebuilds them through onCreate.
        db.execSQL("DROP TABLE IF EXISTS " + C_TABLE1);
        db.execSQL("DROP TABLE IF EXISTS " + C_TABLE2);
        db.execSQL("DROP TABLE IF EXISTS " + C_TABLE3);
        onCreate(db);
    }

    private boolean checkTables() {
        boolean valid = false;
        synchronized (this) {
            // Short-circuits: once one table fails, the later ones are not checked.
            valid = isTableValid(C_TABLE1) &&
                    isTableValid(C_TABLE2) && isTableValid(C_TABLE3);

        }

        return valid;
    }

    /**
     * Decrypts every distinct value of the encrypted columns; any failure marks the table invalid.
     */
    private boolean isTableValid(String tblname) {
        // A table with no encrypted columns has nothing to verify.
        if (!cipherFields.containsKey(tblname)) {
            return true;
        }
        boolean valid = true;
        Cursor c2 = null;
        if (db == null) {
            db = this.getWritableDatabase();
        }
        int distinctCount = 0;
        try {
            final HashSet<String> ciphers = cipherFields.get(tblname);
            for (String column : ciphers) {
                distinctCount = 0;
                // Counts distinct non-null values to choose between one full pass and batched
                // passes.
                String sql = "SELECT  COUNT(DISTINCT( " + column + " )) as dist_count from " + tblname + " where " + column + " is not null";
                c2 = db.rawQuery(sql, null);
                if (c2 != null) {
                    if (c2.moveToFirst()) {
                        distinctCount = c2.getInt(c2.getColumnIndex("dist_count"));
                    }
                    c2.close();
                }

                if (distinctCount != 0) {
                    // Up to 500 distinct values are decrypted in one query; the decrypted text is
                    // discarded, since only an exception matters.
                    if (distinctCount <= 500) {
                        sql = "SELECT distinct (" + column + " ) from " + tblname + " where " + column + " is not null";
                        c2 = db.rawQuery(sql, null);
                        if (c2 != null) {
                            while (c2.moveToNext()) {
                                codec.decrypt(c2.getString(0));
                            }
                            c2.close();
                        }
                    } else {
                        int min = 0, max = 0;
                        String sql2 = "SELECT MIN(_id) as min_id, MAX(_id) as max_id FROM ( SELECT _id from " + tblname + " where " + column + " IS NOT NULL )";
                        c2 = db.rawQuery(sql2, null);
                        if (c2 != null) {
                            if (c2.moveToFirst()) {
                                min = c2.getInt(c2.getColumnIndex("min_id"));
                                max = c2.getInt(c2.getColumnIndex("max_id"));
                            }
                            c2.close();
                        }
                        // Check the values in batches of 500 rows
                        sql = "SELECT DISTINCT " + column + " from " + tblname + " where _id >= ? AND " + column + " IS NOT NULL ORDER BY _id LIMIT 500";
                        // Walks _id from the lowest to the highest id holding a value, in steps of
                        // 500: min 1 and max 1200 give queries from _id 1, 501 and 1001, each
                        // reading at most 500 rows in _id order.
                        while (min <= max) {
                            c2 = db.rawQuery(sql, new String[]{Integer.toString(min)});
                            if (c2 != null) {
                                c2.getCount();
                                while (c2.moveToNext()) {
                                    codec.decrypt(c2.getString(0));
                                }
                                c2.close();
                            }
                            min += 500;
                        }
                    }
                }

            }

        } catch (Exception e) {
            e.getMessage();
            // Any exception, from a query or a decryption, marks the table invalid, which leads
            // the constructor to recreate all tables.
            valid = false;
        } finally {
            // Closes a cursor left open when an exception cut a pass short.
            if (c2 != null) c2.close();
        }
        return valid;

    }


}
