/*
 * Keeps a process-wide SQLite cache of AppInfo rows keyed by manifest hash, so apps already
 * scanned need not be hashed again. One lazily created instance holds one writable database, and
 * every read and write locks on the helper, so calls from several threads are serialized. insert
 * turns a record into column values and trims the oldest rows past maxRows. replace deletes by
 * hash before inserting, and findByHash reads one row back, deserializing its dex hash list.
 */
package com.zenrivio;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.zenrivio.AppInfo.DexHash;

import java.util.List;

/**
 * Caches app info rows keyed by manifest hash.
 */
class AppInfoDb {

	/**
	 * Row cap: after each insert, rows beyond this count are deleted oldest first.
	 */
	private int maxRows = 1000;

	private AppInfoDb(Context context) {
		helper = new DbHelper(context.getApplicationContext());
		// If opening fails, database stays null; later calls then throw inside their own try
		// blocks and return their failure values (-1, false or null).
		try {
			database = helper.getWritableDatabase();
		} catch (Exception e) {
			LogHub.verbose("AppInfoDB", "", e);
		}
	}

	private static AppInfoDb instance;

	/**
	 * Returns null until it is first called with a non-null context, so callers must check the
	 * result.
	 */
	public static synchronized AppInfoDb getInstance(Context context) {
		if (instance == null && context != null)
			instance = new AppInfoDb(context);
		return instance;
	}

	/**
	 * Returns the new rowid, or -1 when the record or its manifest hash is empty, when it has no
	 * dex hashes, or when the write fails.
	 */
	public long insert(AppInfo appInfo) {
		long ret = -1;
		if (appInfo == null || TextUtils.isEmpty(appInfo.getManifestHash()))
			return ret;
		try {
			int count;
			synchronized (helper) {
				ContentValues valueList = toValues(appInfo);
				if (valueList == null)
					return ret;
				ret = database.insert(DbHelper.TABLE_NAME, null, valueList);
				count = countRows(database);
				if (count > maxRows)
					trimRows(database, count - maxRows);
			}

		} catch (Exception ex) {

			LogHub.error("AppInfoDB", "", ex);
		}

		return ret;
	}

	/**
	 * Both steps run under one lock; insert takes the same monitor again, which Java allows for
	 * the owning thread. Only a positive rowid counts as success.
	 */
	public boolean replace(AppInfo appInfo) {
		long result = -1;
		if (appInfo == null)
			return false;
		try {
			synchronized (helper) {
				deleteByHash(appInfo);
				result = insert(appInfo);
			}
		} catch (Exception ex) {
			LogHub.error("AppInfoDB", "", ex);
		}
		return result > 0;
	}

	/**
	 * True only when exactly one row was removed; the hash is the table's primary key.
	 */
	public boolean deleteByHash(AppInfo appInfo) {
		int ret = 0;
		if (appInfo == null || TextUtils.isEmpty(appInfo.getManifestHash()))
			return false;
		try {
			synchronized (helper) {
				String where = DbHelper.C_MANIFEST_HASH + " like ?";
				ret = database.delete(DbHelper.TABLE_NAME, where, new String[] { appInfo.getManifestHash() });
			}
		} catch (Exception ex) {
			LogHub.error("AppInfoDB", "", ex);
		}

		return ret == 1;
	}

	/**
	 * Hashes shorter than 64 characters, the length of a hex SHA-256 digest, are rejected without
	 * a query. The finally block closes the cursor even after the early return.
	 */
	public AppInfo findByHash(String hash) {
		Cursor redisCursor = null;
		if (TextUtils.isEmpty(hash) || hash.length() < 64)
			return null;
		String sql = "SELECT * FROM " + DbHelper.TABLE_NAME;
		sql += " WHERE " + DbHelper.C_MANIFEST_HASH + " like ?";
		try {
			synchronized (helper) {
				redisCursor = database.rawQuery(sql, new String[] { hash });
				if (null != redisCursor && redisCursor.moveToFirst())
					return readRow(redisCursor);
			}
		} catch (Exception ex) {
			LogHub.error("AppInfoDB", "getInfectionReportCount ERROR");
		} finally {
			if (redisCursor != null) {
				redisCursor.close();
			}
		}

		return null;
	}

	/**
	 * Type and archive path are not stored, so they stay unset on the returned record.
	 */
	private AppInfo readRow(Cursor cursor) throws Exception {
		AppInfo appInfo = new AppInfo();
		appInfo.setAppHash(cursor.getString(cursor.getColumnIndex(DbHelper.C_APP_HASH)));
		appInfo.setManifestHash(cursor.getString(cursor.getColumnIndex(DbHelper.C_MANIFEST_HASH)));
		appInfo.setPackageName(cursor.getString(cursor.getColumnIndex(DbHelper.C_PACKAGE_NAME)));
		appInfo.setVersionCode(cursor.getInt(cursor.getColumnIndex(DbHelper.C_VERSION_CODE)));
		byte[] byteArray = cursor.getBlob(cursor.getColumnIndex(DbHelper.C_DEXES));
		if (byteArray != null)
			appInfo.setDexHashes((List<DexHash>) SerializationUtils.deserialize(byteArray));
		return appInfo;
	}

	private ContentValues toValues(AppInfo appInfo) {
		ContentValues values = new ContentValues();
		values.put(DbHelper.C_MANIFEST_HASH, appInfo.getManifestHash());
		values.put(DbHelper.C_PACKAGE_NAME, appInfo.getPackageName());
		values.put(DbHelper.C_VERSION_CODE, appInfo.getVersionCode());
		values.put(DbHelper.C_APP_HASH, appInfo.getAppHash());
		// A null or empty dex list makes this return null, so such records are never stored, in
		// line with the NOT NULL dex column.
		if (appInfo.getDexHashes() != null && appInfo.getDexHashes().size() > 0)
			try {
				values.put(DbHelper.C_DEXES, SerializationUtils.serialize(appInfo.getDexHashes()));
			} catch (Exception e) {
				LogHub.error("AppInfoDB", "", e);
			}
		else
			return null;

		return values;
	}

	private int countRows(SQLiteDatabase db) {
		Cursor redisCursor = null;
		int nRet = 0;
		try {
			redisCursor = db.rawQuery("SELECT COUNT(*) from " + DbHelper.TABLE_NAME, null);

			if (null != redisCursor) {
				redisCursor.moveToFirst();
				nRet = redisCursor.getInt(0);
			}
		} catch (Exception ex) {
			LogHub.error("AppInfoDB", "getInfectionReportCount ERROR");
		} finally {
			if (null != redisCursor) {
				redisCursor.close();
			}
		}

		return nRet;
	}

	/**
	 * Here maxRows is the number of rows to delete, not the cap: with 1005 rows and a cap of 1000,
	 * the five lowest rowids go.
	 */
	private void trimRows(SQLiteDatabase db, int maxRows) {
		if (maxRows <= 0)
			return;
		try {
			String sql = "DELETE from " + DbHelper.TABLE_NAME + " WHERE rowid IN (select rowid from "
					+ DbHelper.TABLE_NAME + " order by rowid LIMIT " + maxRows + ")";
			db.execSQL(sql);
		} catch (Exception ex) {
			LogHub.error("AppInfoDB", "getInfectionReportCount ERROR");
		}
	}

	static class DbHelper extends SQLiteOpenHelper {
		public DbHelper(Context context) {
			super(context, TABLE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME + ";");
			db.execSQL("CREATE TABLE " + TABLE_NAME + " (" + C_MANIFEST_HASH + " TEXT PRIMARY KEY, " + C_PACKAGE_NAME
					+ " TEXT, " + C_VERSION_CODE + " INTEGER, " + C_APP_HASH + " TEXT NOT NULL, " + C_DEXES
					+ " BLOB NOT NULL)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}

		// Database details
		public static final int DATABASE_VERSION = 1;
		public static final String TABLE_NAME = "APP_INFO_TBL";
		public static final String C_MANIFEST_HASH = "manifest_hash";
		public static final String C_PACKAGE_NAME = "pkg";
		public static final String C_VERSION_CODE = "ver_code";
		public static final String C_APP_HASH = "app_hash";
		public static final String C_DEXES = "dex";
	}

	private SQLiteDatabase database;
	private final DbHelper helper;
}
