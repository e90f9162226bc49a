/*
 * Keeps a SQLite cache of two tables behind one shared instance. t1 holds entries keyed by unique
 * text c2, with expiry time c3, integer result c4, source c6, and text fields c5 and c7 stored
 * through StringCipher; t2 holds plain integer codes with an expiry. openDatabase must run before
 * the read and write methods, since they use the database field it sets. Reads delete a row once
 * its expiry has passed, saveEntry trims t1 when it reaches maxEntries, and the unique REPLACE key
 * makes a repeated key overwrite its row.
 */
package app.core;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.provider.Settings;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class CacheDatabase extends SQLiteOpenHelper{
	
	private final String mainTable   = "t1";
	private final String resultTable = "t2";
	/**
	 * Encrypts c5 and c7 on write and decrypts them on read; openDatabase rebuilds t1 when stored
	 * values no longer decrypt with it.
	 */
	private StringCipher cipher;
	
	// 缓存条目上限
	private static int maxEntries;
	
	private CacheDatabase(Context context) {
		// Schema version 6; opening a file with a lower version runs onUpgrade.
		super(context, "ORSP_CACHE", null, 6);
		this.cipher = new StringCipher(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID),
				context.getPackageName());
	}
	
	public static synchronized CacheDatabase getInstance(Context context) {
		// Reset to 10000 on every call, even when the instance already exists.
		maxEntries = 10000;
		if(instance == null){
			instance = new CacheDatabase(context);
		}
		return instance;
	}
	
	@Override
	public final void onCreate(SQLiteDatabase db) {
		// Inserting an existing c2 deletes the old row and adds a new one with a fresh c1.
		String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + mainTable
				+ "(c1 INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "c2 TEXT not null unique ON CONFLICT REPLACE,"
				+ "c3 INTEGER not null,"
				+ "c4 INTEGER not null,"
				+ "c5 TEXT,c6 INTEGER, c7 TEXT" + ")";
		
		String CREATE_QUERYCODE_TABLE = "CREATE TABLE IF NOT EXISTS "
				+ resultTable
				+ " (c1 INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "c2 TEXT not null unique ON CONFLICT REPLACE,"
				+ "c3 INTEGER not null," + "c4 INTEGER not null )";
		
		db.execSQL(CREATE_TABLE);
		db.execSQL(CREATE_QUERYCODE_TABLE);
	}
	
	@Override
	public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		//当原SQLite版本为1，2，3时升级时，移动老版数据为新版结构
		if(oldVersion <= 3){
			// Creates t1 and t2 first so the copy below has a target table.
			onCreate(db);
			String oldTable = "ORSP_RESULT";
			// Old column names map to new ones; only c5 (from infname) is encrypted while copying,
			// and nothing maps to c7.
			Map<String, String> fieldsMap = new HashMap<String, String>();
			fieldsMap.put("_id", "c1");
			fieldsMap.put("sha", "c2");
			fieldsMap.put("expires", "c3");
			fieldsMap.put("fso_r", "c4");
			fieldsMap.put("infname", "c5");
			fieldsMap.put("source", "c6");
			Set<String> shouldEncrypt = new HashSet<String>();
			shouldEncrypt.add("c5");
			LearnMoreConfig.copyTable(db, oldTable, mainTable, fieldsMap, cipher, shouldEncrypt);
			// The old table is dropped only after its rows are copied.
			db.execSQL("DROP TABLE IF EXISTS " + oldTable);
		}
		//版本号为4时，只有c7字段升级需要在此处进行
		if(oldVersion == 4){
			//Add new c7 field
			String fieldAdd = "ALTER TABLE " + mainTable + " ADD COLUMN " + "c7 TEXT";
			db.execSQL(fieldAdd);
		}
		//版本5及以下没有t2表，此处创建
		if (oldVersion <= 5) {
			// For versions 3 and below onCreate already made t2, so IF NOT EXISTS makes this a
			// no-op there.
			String CREATE_QUERYCODE_TABLE = "CREATE TABLE IF NOT EXISTS "
					+ resultTable
					+ " (c1 INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ "c2 TEXT not null unique ON CONFLICT REPLACE,"
					+ "c3 INTEGER not null," + "c4 INTEGER not null )";
			
			db.execSQL(CREATE_QUERYCODE_TABLE);
		}
	}
	
	public final synchronized void openDatabase() {
		if (database == null) {
			// Later calls reuse this handle; the method is synchronized so two threads cannot both
			// open it.
			database = this.getWritableDatabase();

			// If any stored c5 or c7 value fails to decrypt, t1 is dropped and recreated empty; t2
			// is kept.
			if (!isStoreReadable()) {
				database.execSQL("DROP TABLE IF EXISTS " + mainTable);
				String CREATE_MAIN_TABLE = "CREATE TABLE IF NOT EXISTS "
						+ mainTable + "(c1 INTEGER PRIMARY KEY AUTOINCREMENT, "
						+ "c2 TEXT not null unique ON CONFLICT REPLACE,"
						+ "c3 INTEGER not null,"
						+ "c4 INTEGER not null,"
						+ "c5 TEXT,c6 INTEGER, c7 TEXT" + ")";

				database.execSQL(CREATE_MAIN_TABLE);
			}
		}
	}
	
	/*--Delete the oldest 10% items when reach the max items count.--*/
	public final void saveEntry(CacheEntry pRelativeCacheObj) {
		// Trimming runs only for keys not already cached; an expired row for the key is deleted by
		// getEntry, so that key also counts as new.
		if (getEntry(pRelativeCacheObj.key) == null) {
			if (countEntries() >= maxEntries) {
				// Remove expired items
				try {
					// First pass: drop every row whose expiry time c3 is before now.
					String strDelete = "DELETE from " + mainTable + " WHERE "
							+ "c3 < " + System.currentTimeMillis();
					database.execSQL(strDelete);
				} catch (SQLException exception) {
					exception.getMessage();
				}
				countEntries();
				// Remove the oldest 10% items
				int ncount;
				if ((ncount = countEntries()) >= maxEntries) {
					// Example with maxEntries 10000 and 10005 rows left after the expiry pass:
					// 1000 plus the 5 over the limit gives 1005 rows to remove.
					int removeItemsCount = maxEntries / 10;
					if (ncount > maxEntries)
						removeItemsCount += (ncount - maxEntries);
					try {
						int prevcount = countEntries();
						// Among the removeItemsCount rows that expire soonest, only those with c4
						// above 101 go here; if 300 of 1005 qualify, the next step removes 705
						// more of the soonest-expiring rows whatever their c4.
						String strDelete = "DELETE from " + mainTable
								+ " WHERE c4 > 101 AND c1 IN (SELECT c1 from "
								+ mainTable + " ORDER BY " + "c3 ASC LIMIT "
								+ removeItemsCount + " )";
						database.execSQL(strDelete);
						int currentCount = countEntries();
						int deletedItemsCount = prevcount - currentCount;
						int leftItemsToBeDelete = removeItemsCount
								- deletedItemsCount;
						if (leftItemsToBeDelete > 0) {
							strDelete = "DELETE from " + mainTable
									+ " WHERE c1 IN (SELECT c1 from "
									+ mainTable + " ORDER BY " + "c3 ASC LIMIT "
									+ leftItemsToBeDelete + " )";
							database.execSQL(strDelete);
						}
					} catch (SQLException exception) {
						exception.getMessage();
					}
					ncount = countEntries();
					countEntries();
				}
			}
		}
		// The insert runs whether or not trimming happened; a repeated key replaces its row.
		ContentValues cvalues = new ContentValues();
		cvalues.put("c2", pRelativeCacheObj.key);
		cvalues.put("c3", pRelativeCacheObj.expires);
		cvalues.put("c4", pRelativeCacheObj.fsoResult);
		cvalues.put("c5", cipher.encrypt(pRelativeCacheObj.infName));
		cvalues.put("c6", pRelativeCacheObj.source);
		cvalues.put("c7", cipher.encrypt(pRelativeCacheObj.extra));
		database.insert(mainTable, null, cvalues);
	}

	/**
	 * Returns null for a missing key, an expired row (which it deletes) or any exception,
	 * including a decrypt failure.
	 */
	public final CacheEntry getEntry(final String pKey) {
		CacheEntry cEntry = null;
		Cursor cursor = null;
		try {
			cursor = database.query(mainTable, new String[] { "c2", "c3", "c4", "c5", "c6", "c7" },
					"c2= ?", new String[] { pKey }, null, null, null, null);
			if(cursor == null){
				return null;
			}
			cursor.moveToFirst();
			if (cursor.getCount() > 0) {
				long expires = cursor.getLong(cursor.getColumnIndex("c3"));
				// A row whose c3 equals or precedes now counts as expired.
				if(expires > System.currentTimeMillis()){		//Not Expired
					int fso_r = cursor.getInt(cursor.getColumnIndex("c4"));
					String infName = cipher.decrypt(cursor.getString(cursor.getColumnIndex("c5")));
					int source = cursor.getInt(cursor.getColumnIndex("c6"));
					String extra = cipher.decrypt(cursor.getString(cursor.getColumnIndex("c7")));
					cEntry = new CacheEntry(pKey, expires, fso_r, infName, source, extra);
				} else {		//Expired
					database.delete(mainTable, "c2 = ?", new String[] { pKey });
				}
			}
		} catch (Exception e) {
			cEntry = null;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return cEntry;
	}
	
	/**
	 * Row count of t1, or 0 on a SQLite error.
	 */
	private int countEntries() {
		long c = 0;
		try {
			 c = DatabaseUtils.queryNumEntries(database, mainTable);
		} catch(SQLiteException ex) {
			c = 0;
		}
		return (int)c;
	}
	
	/**
	 * Returns 0 when the key is missing or expired, so a stored code of 0 reads the same as a
	 * miss; expired rows are deleted here.
	 */
	public final int getCachedCode(String key) {
		int fresult = 0;
		Cursor cursor = database.query(resultTable,
				new String[] { "c4", "c3" }, "c2= ?",
				new String[] { key }, null, null, null, null);
		if (cursor != null) {
			if(cursor.moveToFirst()) {
				long expireTime = cursor.getLong(cursor.getColumnIndex("c3"));
				if (expireTime > System.currentTimeMillis()) {
					fresult = cursor.getInt(cursor.getColumnIndex("c4"));
				} else {
					database.delete(resultTable, "c2 = ?", new String[] { key });
				}
			}
			cursor.close();
		}
		return fresult;
	}

	/**
	 * Keeps a code in t2 until its expiry time; a repeated key replaces its row.
	 */
	public final void saveCode(String key, int code, long expires) {
		ContentValues cvalues = new ContentValues();
		cvalues.put("c2", key);
		cvalues.put("c3", expires);
		cvalues.put("c4", code);
		// expires is an absolute time in milliseconds, compared against System.currentTimeMillis()
		// on read.
		database.insert(resultTable, null, cvalues);
	}
	
	/**
	 * Decrypts every distinct c5/c7 pair in t1; any exception yields false, and an empty table
	 * counts as readable.
	 */
	private boolean isStoreReadable() {
		SQLiteQueryBuilder sqlite = new SQLiteQueryBuilder();
		sqlite.setTables(mainTable);
		boolean isReadable = true;
		try {
			final String[] projection = new String[]{"c5", "c7"};
			//SELECTION =  infName, extra
			Cursor _c = database.query(true, mainTable, projection,
							null, null, null, null, null, null);
			if( _c != null )
			{
				try {
				if( _c.moveToFirst() )
				{
					do{	
						cipher.decrypt(_c.getString(_c.getColumnIndex("c5")));
						cipher.decrypt(_c.getString(_c.getColumnIndex("c7")));
					}while( _c.moveToNext() );
				}
				} finally {
					_c.close();
				}
			}
		} catch (Exception e) {
			isReadable = false;
			e.getMessage();
		}
		return isReadable;
	}
	
	/**
	 * Written only inside synchronized getInstance; volatile so other threads see the constructed
	 * object.
	 */
	private static volatile CacheDatabase instance;
	/**
	 * Null until openDatabase runs.
	 */
	public SQLiteDatabase database;
}
