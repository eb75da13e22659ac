/*
 * Stores configuration key/value pairs, app reputation rows and infection records in one SQLite
 * file, reached through a single shared instance. The inner DbHelper builds the version 6 schema
 * for a new file and brings an older file up one version at a time. It resets some Reputation
 * columns after an upgrade, or rebuilds every table when a step fails. Each data method takes the
 * dbHelper lock, opens the database, runs its query or write, closes what it opened in finally,
 * and logs failures instead of throwing them. Infection reports are read back in full and removed
 * bit by bit from their src and scan_type masks.
 */
package com.zenrivio;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

class CloudReputationDb {
	private static int maxRecords = 50;
	/**
	 * Single shared instance, created by the first getInstance call that passes a non-null Context
	 * and never replaced afterwards.
	 */
	private static CloudReputationDb instance;
	private Context context;
	/**
	 * Also the lock object: every method that opens the database, and onUpgrade, synchronizes on
	 * it, so database work from this class never overlaps.
	 */
	private DbHelper dbHelper;

	/**
	 * Non-static inner class, so its upgrade code can reach the outer addColumn and the dbHelper
	 * field of the enclosing instance.
	 */
	public class DbHelper extends SQLiteOpenHelper {

		/**
		 * Bit flags OR-ed together by upgrade steps; each set bit makes resetFields write -1 into
		 * one Reputation column: 0x01 u_time, 0x02 t_ttl, 0x04 p_ttl.
		 */
		final int FLAG_U_TIME = 0x01;
		final int FLAG_T_TTL = 0x02;
		final int FLAG_P_TTL = 0x04;

		/**
		 * Schema version 6: opening a file stamped with a lower number makes SQLiteOpenHelper call
		 * onUpgrade, so raising this number needs a matching step there and in createSchema.
		 */
		public DbHelper(Context context, String name) {
			super(
				context.getApplicationContext(),
				name, null, 6);
		}

		/**
		 * Runs only when the file has no schema yet; createSchema builds the full version 6 layout
		 * directly, so none of the upgrade steps run for a new database.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			LogHub.verbose("CloudReputationDB", "onCreate called...");
			createSchema(db);
		}

		@Override
		public void onUpgrade(
			SQLiteDatabase db,
			int oldVersion,
			int newVersion) {
			if(LogHub.isLoggable("CloudReputationDB", Log.DEBUG)) {
				LogHub.verbose(
					"CloudReputationDB",
					"onUpgrade called... db oldVersion = " + oldVersion + ", newVersion = " + newVersion);
			}
			// Only upgrades are handled here. The dbHelper lock is reentrant, so taking it does
			// not block when this runs inside getWritableDatabase called from a method that
			// already holds it.
			if (oldVersion < newVersion) {
				synchronized (dbHelper) {
					LogHub.verbose(
						"CloudReputationDB",
						"start upgrade ");
					// steps run one after another; fields collects the columns to reset afterwards
					int fields = 0;
					// u starts at the stored version and each matching step bumps it, so every
					// later step also runs. Example: oldVersion 3 runs upgradeToV3, createV4Tables
					// and addDatRecordIds, ending with u = 6 and fields = 7, so resetFields sets
					// u_time, t_ttl and p_ttl to -1 in every row. createV4Tables must run before
					// addDatRecordIds, which alters the infect_rep table it creates.
					int u = oldVersion;
					try {
						
						if (u == 1) {
							fields |= addPWhitelist(db);
							++u;
						}

						if (u == 2) {
							fields |= addPSummary(db);
							++u;
						}

						if (u == 3) {
							fields |= upgradeToV3(db);
							++u;
						}

						if (u == 4) {
							createV4Tables(db);
							++u;
						}

						if (u == 5) {
							fields |= addDatRecordIds(db);
							++u;
						}

						// Steps only collect flags, so the reset runs once, after the last step,
						// with the union of all their bits.
						if (fields != 0) {
							if(LogHub.isLoggable("CloudReputationDB", Log.DEBUG)) {
								LogHub.verbose("CloudReputationDB", "reset fields, fields=" + fields);
							}
							resetFields(db, fields);
						}
					} catch (Exception e) {
						// Any exception from any step drops all five tables and recreates the
						// version 6 schema, so every stored row is lost instead of keeping a
						// partly upgraded layout.
						LogHub.info("CloudReputationDB","could not alter the table, so reset db", e);
						resetDatabase(db);
					}
				}
			}
		}

		/**
		 * Builds one update that sets each flagged column to -1 and has no WHERE clause, so it
		 * touches every Reputation row; onUpgrade only calls it with a non-zero mask, so cv is
		 * never empty.
		 */
		private void resetFields(SQLiteDatabase db, int fields) {
			ContentValues cv = new ContentValues();
			if ((fields & FLAG_U_TIME) != 0) {
				cv.put("u_time", -1);
			}
			if ((fields & FLAG_T_TTL) != 0) {
				cv.put("t_ttl", -1);
			}
			if ((fields & FLAG_P_TTL) != 0) {
				cv.put("p_ttl", -1);
			}
			db.update(
				"Reputation",
				cv,
				null,
				null);
		}

		/**
		 * Adds p_whitelist to Reputation through the outer addColumn and asks for all three
		 * columns to be reset.
		 */
		private int addPWhitelist(SQLiteDatabase db) {
			addColumn(
				db,
				"p_whitelist",
				"INTEGER NOT NULL DEFAULT 0");
			return FLAG_U_TIME | FLAG_T_TTL | FLAG_P_TTL;
		}

		/**
		 * Same as addPWhitelist but for the nullable p_summary text column.
		 */
		private int addPSummary(SQLiteDatabase db) {
			addColumn(
				db,
				"p_summary",
				"TEXT DEFAULT NULL");
			return FLAG_U_TIME | FLAG_T_TTL | FLAG_P_TTL;
		}

		/**
		 * Exceptions from migrateDescriptions pass through to onUpgrade, which then resets the
		 * whole database.
		 */
		@SuppressWarnings("unchecked")
		private int upgradeToV3(SQLiteDatabase db) throws Exception {
			migrateDescriptions(db);
			return FLAG_U_TIME | FLAG_T_TTL | FLAG_P_TTL;
		}

		/**
		 * CREATE TABLE IF NOT EXISTS leaves existing tables alone; returns 0 because no Reputation
		 * column needs a reset.
		 */
		private int createV4Tables(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE IF NOT EXISTS act_rep (app_hash TEXT PRIMARY KEY, pkg TEXT DEFAULT NULL, act INTEGER NOT NULL DEFAULT 0, ver_code INTEGER NOT NULL DEFAULT 0, size INTEGER NOT NULL DEFAULT 0 );");
			// dat_recordids is left to the next step, addDatRecordIds.
			db.execSQL("CREATE TABLE IF NOT EXISTS infect_rep (hash TEXT PRIMARY KEY, name TEXT DEFAULT NULL, type INTEGER NOT NULL DEFAULT 0, size INTEGER NOT NULL DEFAULT 0, ver_code TEXT DEFAULT NULL, src INTEGER NOT NULL DEFAULT 0, scan_type INTEGER NOT NULL DEFAULT 0, mal_type TEXT DEFAULT NULL, dat_mal_type TEXT DEFAULT NULL, dat_id INTEGER NOT NULL DEFAULT -1, dat_ver TEXT DEFAULT NULL, dat_mal_name TEXT DEFAULT NULL, mal_name TEXT DEFAULT NULL );");
			return 0;
		}

		/**
		 * The ALTER TABLE here has no existence check, so a table that already has dat_recordids
		 * makes SQLite throw, and onUpgrade falls back to resetDatabase.
		 */
		private int addDatRecordIds(SQLiteDatabase db) {
			String sql = "ALTER TABLE infect_rep ADD dat_recordids TEXT DEFAULT NULL";
			db.execSQL(sql);
			return 0;
		}

		/**
		 * Wraps each string in a PropertyItem, keeping order; an empty list gives an empty list.
		 */
		private List<PropertyItem> toSummaries(List<String> desc) {
			List<PropertyItem> summaries = new ArrayList<PropertyItem>();
			for (String d : desc) {
				PropertyItem s = new PropertyItem();
				s.value = d;
				summaries.add(s);
			}
			return summaries;
		}

		/**
		 * Rewrites the t_desc and p_desc blobs from serialized List<String> to serialized
		 * List<PropertyItem>. Null or empty lists are left unchanged. If a row with changes updates
		 * nothing, it throws, and the upgrade falls back to a full reset.
		 */
		private void migrateDescriptions(SQLiteDatabase db) throws Exception {
			Cursor c = null;
			try {
				String[] columns = new String[] {
					"pkg",
					"t_desc",
					"p_desc" };
				// Reads every Reputation row; pkg is the primary key, so the update below by pkg
				// matches at most one row.
				c = db.query(
					"Reputation",
					columns,
					null,
					null,
					null,
					null,
					null);
				if (null != c) {
					while (c.moveToNext()) {
						ContentValues cv = new ContentValues();
						String pkg = c.getString(c
								.getColumnIndex("pkg"));
						byte[] desc = c.getBlob(c
								.getColumnIndex("t_desc"));
						if (desc != null) {
							List<String> tDesc = SerializationUtils
									.<List<String>> deserialize(desc);
							// Example: a t_desc blob holding the strings a and b is rewritten as
							// two PropertyItems whose value fields are a and b, in that order.
							if (tDesc != null && tDesc.size() > 0) {
								cv.put(
									"t_desc",
									SerializationUtils.serialize(toSummaries(tDesc)));
							}
						}

						byte[] desc2 = c.getBlob(c
								.getColumnIndex("p_desc"));
						if (desc2 != null) {
							List<String> pDesc = SerializationUtils
									.<List<String>> deserialize(desc2);
							if (pDesc != null && pDesc.size() > 0) {
								cv.put(
									"p_desc",
									SerializationUtils.serialize(toSummaries(pDesc)));
							}
						}
						// cv is empty when neither column held a non-empty list, and such rows are
						// not written.
						if (cv.size() > 0) {
							int row = db.update(
								"Reputation",
								cv,
								"pkg = ?",
								new String[] { pkg });
							if (row <= 0) {
								throw new Exception();
							}
						}
					}
				}
			} finally {
				if (null != c) {
					c.close();
				}
			}
		}

		/**
		 * Creates all five tables with the full version 6 columns; every statement uses IF NOT
		 * EXISTS, so existing tables and their rows are kept, which is why resetDatabase drops
		 * them first.
		 */
		public void createSchema(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE IF NOT EXISTS Configration (key TEXT UNIQUE DEFAULT NULL, value TEXT DEFAULT NULL); CREATE UNIQUE INDEX IF NOT EXISTS pkg_index ON Configration(key); ");
			db.execSQL("CREATE TABLE IF NOT EXISTS Reputation (pkg TEXT PRIMARY KEY, ver_code INTEGER NOT NULL DEFAULT 0, ver_name TEXT DEFAULT NULL, size INTEGER NOT NULL DEFAULT 0, app_hash TEXT DEFAULT NULL, dex BLOB DEFAULT NULL, dev_ID BLOB DEFAULT NULL, app_type INTEGER NOT NULL DEFAULT 0, pending INTEGER NOT NULL DEFAULT 0, u_time INTEGER NOT NULL DEFAULT 0, found INTEGER NOT NULL DEFAULT 0, prevalence INTEGER NOT NULL DEFAULT 0, category TEXT DEFAULT NULL, cate_code TEXT DEFAULT NULL, source BLOB DEFAULT NULL, unknown_time INTEGER NOT NULL DEFAULT 0, t_rating INTEGER NOT NULL DEFAULT 0, t_desc BLOB DEFAULT NULL, t_score INTEGER NOT NULL DEFAULT 0, t_dev_score INTEGER NOT NULL DEFAULT 0, t_url BLOB DEFAULT NULL, t_locale TEXT DEFAULT NULL, t_ttl INTEGER NOT NULL DEFAULT -1, t_mname TEXT DEFAULT NULL, t_mvariant TEXT DEFAULT NULL, t_mtype INTEGER DEFAULT -1, t_msdbtype INTEGER DEFAULT -1, p_rating INTEGER NOT NULL DEFAULT 0, p_desc BLOB DEFAULT NULL, p_score INTEGER NOT NULL DEFAULT 0, p_dev_score INTEGER NOT NULL DEFAULT 0, p_cate_rating INTEGER NOT NULL DEFAULT 0, p_cate_score INTEGER NOT NULL DEFAULT 0, p_notable INTEGER NOT NULL DEFAULT 0, p_locale TEXT DEFAULT NULL, p_ttl INTEGER NOT NULL DEFAULT -1, p_whitelist INTEGER NOT NULL DEFAULT 0, p_summary TEXT DEFAULT NULL ); CREATE UNIQUE INDEX IF NOT EXISTS pkg_index ON Reputation(pkg); CREATE INDEX IF NOT EXISTS p_rating_index ON Reputation(p_rating); CREATE INDEX IF NOT EXISTS t_rating_index ON Reputation(t_rating)");
			db.execSQL("CREATE TABLE IF NOT EXISTS ad_lib (Pkg TEXT NOT NULL, name TEXT DEFAULT NULL, desc BLOB DEFAULT NULL, score INTEGER NOT NULL DEFAULT 0, rating INTEGER NOT NULL DEFAULT 0, url BLOB DEFAULT NULL, url_cnt INTEGER NOT NULL DEFAULT 0 ); CREATE INDEX IF NOT EXISTS pkg_index ON ad_lib(Pkg);");
			db.execSQL("CREATE TABLE IF NOT EXISTS act_rep (app_hash TEXT PRIMARY KEY, pkg TEXT DEFAULT NULL, act INTEGER NOT NULL DEFAULT 0, ver_code INTEGER NOT NULL DEFAULT 0, size INTEGER NOT NULL DEFAULT 0 );");
			db.execSQL("CREATE TABLE IF NOT EXISTS infect_rep (hash TEXT PRIMARY KEY, name TEXT DEFAULT NULL, type INTEGER NOT NULL DEFAULT 0, size INTEGER NOT NULL DEFAULT 0, ver_code TEXT DEFAULT NULL, src INTEGER NOT NULL DEFAULT 0, scan_type INTEGER NOT NULL DEFAULT 0, mal_type TEXT DEFAULT NULL, dat_mal_type TEXT DEFAULT NULL, dat_recordids TEXT DEFAULT NULL, dat_id INTEGER NOT NULL DEFAULT -1, dat_ver TEXT DEFAULT NULL, dat_mal_name TEXT DEFAULT NULL, mal_name TEXT DEFAULT NULL );");
		}

		/**
		 * Drops all five tables and their data; createSchema must run next before any query.
		 */
		public void dropTables(SQLiteDatabase db) {
			db.execSQL("DROP TABLE IF EXISTS Configration");
			db.execSQL("DROP TABLE IF EXISTS Reputation");
			db.execSQL("DROP TABLE IF EXISTS ad_lib");
			db.execSQL("DROP TABLE IF EXISTS act_rep");
			db.execSQL("DROP TABLE IF EXISTS infect_rep");
		}
	}

	/**
	 * Builds ALTER TABLE Reputation ADD COLUMN from constant arguments; for example, p_summary
	 * with TEXT DEFAULT NULL gives ALTER TABLE Reputation ADD COLUMN p_summary TEXT DEFAULT NULL.
	 */
	private void addColumn(SQLiteDatabase db, String column, String type){
		String sql = "ALTER TABLE Reputation ADD COLUMN "
			+ column
			+ " "
			+ type;
		db.execSQL(sql);
	}

	/**
	 * Only getInstance calls this; the file CLOUDREPUTATIONDB is not opened, created or upgraded
	 * until the first getReadableDatabase or getWritableDatabase call.
	 */
	private CloudReputationDb(Context context) {
		this.context = context.getApplicationContext();
		dbHelper = new DbHelper(
			this.context,
			"CLOUDREPUTATIONDB");
	}

	/**
	 * The first call with a non-null Context creates the instance; a null Context before that
	 * returns null, and later Contexts are ignored.
	 */
	public static synchronized CloudReputationDb getInstance(Context context) {
		if (null == instance && context != null) {
			instance = new CloudReputationDb(context);
		}
		return instance;
	}

	/**
	 * Returns the stored value for key, or null for a null key, a missing row or any failure. The
	 * database is opened and closed on each call.
	 */
	public String getConfig(String key) {
		String result = null;

		if (key == null) {
			return result;
		}
		synchronized (dbHelper) {
			SQLiteDatabase db = null;
			Cursor c = null;
			try {
				db = dbHelper.getReadableDatabase();
				if (db != null) {
					c = db.query(
						"Configration",
						null,
						"key = ?",
						new String[] { key },
						null,
						null,
						null);
					// key is UNIQUE in Configration, so only the first row can match.
					if (null != c && c.moveToFirst()) {
						result = c
								.getString(c
										.getColumnIndex("value"));
					}
				}
			} catch (Exception e) {
				LogHub.verbose(
					"CloudReputationDB",
					"getConfig failed",
					e);
			} finally {
				if (null != c) {
					c.close();
				}
				if (db != null) {
					db.close();
				}
			}
		}

		return result;
	}

	/**
	 * Upserts one key/value pair. Returns -1 for a null or empty key, a null value, a failed write
	 * or any exception. Otherwise it returns the updated row count (1) for an existing key, or the
	 * new row id from insert for a new one.
	 */
	public long setConfig(String key, String value) {
		long result = -1;

		if (key == null || key.length() <= 0 || value == null) {
			return result;
		}
		synchronized (dbHelper) {
			SQLiteDatabase db = null;
			Cursor c = null;
			try {
				db = dbHelper.getWritableDatabase();
				if (db != null) {
					ContentValues cv = new ContentValues();
					cv.put("key", key);
					cv.put("value", value);
					c = db.query(
						"Configration",
						null,
						"key = ?",
						new String[] { key },
						null,
						null,
						null);
					// The lookup decides between update and insert; both steps run under the
					// dbHelper lock, so no other method of this class writes in between.
					if (null != c && c.getCount() > 0) {
						result = db
								.update(
									"Configration",
									cv,
									"key = ?",
									new String[] { key });
						if(result <= 0){
							result = -1;
						}
					} else {
						result = db
								.insert(
									"Configration",
									null,
									cv);
					}
				}
			} catch (Exception e) {
				LogHub.verbose(
					"CloudReputationDB",
					"setConfig failed",
					e);
			} finally {
				if (null != c) {
					c.close();
				}
				if (db != null) {
					db.close();
				}
			}
		}

		return result;
	}

	/**
	 * Drops then recreates every table; the order matters because createSchema alone keeps
	 * existing tables.
	 */
	private void resetDatabase(SQLiteDatabase db) {
		dbHelper.dropTables(db);
		dbHelper.createSchema(db);
	}

	/**
	 * Applies one removal report to the stored row with the same hash, using the caller's open
	 * database. Returns 0 when no row exists, the delete count when the row is removed, the id
	 * from insertWithOnConflict when it is rewritten, and -1 on any exception.
	 */
	private long removeInfectionRecord(
		SQLiteDatabase db,
		InfectionRecord rep) {
		long result = -1;
		String sql = "SELECT  name, type, hash, size, ver_code, src, scan_type, mal_type, dat_mal_type, dat_recordids, dat_id, dat_ver, mal_name, dat_mal_name FROM infect_rep WHERE hash = ?";
		Cursor c = null;
		try {
			c = db.rawQuery(sql, new String[] { rep.hash });
			if (null != c) {
				boolean existreport = c.moveToFirst();
				if (existreport) {
					// clear the reported source and scan bits; the record is deleted once none remain
					int src = c
							.getInt(c
									.getColumnIndex("src"));
					src &= ~rep.src;
					int scanCount = c
							.getInt(c
									.getColumnIndex("scan_type"));
					scanCount &= ~rep.scanType;
					// A row is kept only while both src and scan_type still have a bit set;
					// emptying either one deletes it. Example: stored src 3 and scan_type 5 with
					// rep.src 1 and rep.scanType 4 leave 2 and 1, so the row is rewritten.
					if ((0 != src && 0 != scanCount)) {
						ContentValues cv = new ContentValues();
						// For each text column the stored value goes into cv when rep's value is
						// empty or differs from it; when they match, the column is left out.
						// CONFLICT_REPLACE deletes the old row and inserts cv, so a left-out
						// column takes its table default: a mal_type stored and reported as the
						// same string ends up NULL.
						String malType = c
								.getString(c
										.getColumnIndex("mal_type"));
						if (!TextUtils.isEmpty(rep.malType)) {
							if (!rep.malType.equals(malType)) {
								cv.put(
									"mal_type",
									malType);
							}
						} else {
							cv.put(
								"mal_type",
								malType);
						}

						String malName = c
								.getString(c
										.getColumnIndex("mal_name"));
						if (!TextUtils.isEmpty(rep.malName)) {
							if (!rep.malName.equals(malName)) {
								cv.put(
									"mal_name",
									malName);
							}
						} else {
							cv.put(
								"mal_name",
								malName);
						}

						String avrMalType = c
								.getString(c
										.getColumnIndex("dat_mal_type"));
						if (!TextUtils.isEmpty(rep.datMalType)) {
							if (!rep.datMalType.equals(avrMalType)) {
								cv.put(
									"dat_mal_type",
									avrMalType);
							}
						} else {
							cv.put(
								"dat_mal_type",
								avrMalType);
						}

						String avrMalName = c
								.getString(c
										.getColumnIndex("dat_mal_name"));
						if (!TextUtils.isEmpty(rep.datMalName)) {
							if (!rep.datMalName.equals(avrMalName)) {
								cv.put(
									"dat_mal_name",
									avrMalName);
							}
						} else {
							cv.put(
								"dat_mal_name",
								avrMalName);
						}

						String avrRecIds = c.getString(
							c.getColumnIndex("dat_recordids"));
						if (!TextUtils.isEmpty(rep.datRecordIds)) {
							if (!rep.datRecordIds.equals(avrRecIds)) {
								cv.put(
									"dat_recordids",
									avrRecIds);
							}
						} else {
							cv.put(
								"dat_recordids",
								avrRecIds);
						}

						int avrId = c.getInt(c
								.getColumnIndex("dat_id"));
						// dat_id follows the same pattern: it is kept unless rep.datId is
						// non-negative and equal to the stored one, in which case the replaced row
						// gets the default -1.
						if (rep.datId < 0 || rep.datId != avrId) {
							cv.put(
								"dat_id",
								avrId);
						}

						String avrVer = c
								.getString(c
										.getColumnIndex("dat_ver"));
						if (!TextUtils.isEmpty(rep.datVer)) {
							if (!rep.datVer.equals(avrVer)) {
								cv.put(
									"dat_ver",
									avrVer);
							}
						} else {
							cv.put(
								"dat_ver",
								avrVer);
						}


						// src and scan_type always get the remaining bits, and type, name, hash,
						// size and ver_code always take the caller's values.
						cv.put(
							"src",
							src);
						cv.put(
							"scan_type",
							scanCount);
						cv.put(
							"type",
							rep.type);
						cv.put(
							"name",
							rep.name);
						cv.put(
							"hash",
							rep.hash);
						cv.put(
							"size",
							rep.size);
						cv.put(
							"ver_code",
							rep.verCode);
						result = db.insertWithOnConflict(
							"infect_rep", null, cv,
							SQLiteDatabase.CONFLICT_REPLACE);
					} else {
						result = db
							.delete(
								"infect_rep",
								"hash = ?",
								new String[] { rep.hash });
					}
				} else {
					// No stored row for this hash, so there is nothing to remove.
					result = 0;
				}
			}
		} catch (Exception e) {
			LogHub.verbose(
				"CloudReputationDB",
				"removeInfectionReportRecord()",
				e);
		} finally {
			if (null != c) {
				c.close();
			}
		}
		if(LogHub.isLoggable("CloudReputationDB", Log.DEBUG)) {
			LogHub.verbose(
				"CloudReputationDB",
				"removeInfectionReportRecord(): ret = " + result);
		}
		return result;
	}

	/**
	 * Applies each record in the list with one writable database. ret is overwritten per record,
	 * so the value returned is that of the last record; a null or empty list returns -1 without
	 * opening the database.
	 */
	public long removeInfectionReports(List<InfectionRecord> result) {
		long ret = -1;
		if (null != result && result.size() > 0) {
			LogHub.verbose(
				"CloudReputationDB",
				"removeInfectionReport()");
			synchronized (dbHelper) {
				SQLiteDatabase db = null;
				try {
					db = dbHelper.getWritableDatabase();
					if (null != db){
						for (InfectionRecord r : result) {
							// A failure on one record is logged, and the loop goes on to the next.
							try {
								ret = removeInfectionRecord(db, r);
							} catch (Exception e) {
								LogHub.verbose(
									"CloudReputationDB",
									"removeInfectionReport",
									e);
							}
						}
					}
				} catch (Exception e) {
					LogHub.verbose(
						"CloudReputationDB",
						"removeInfectionReports failed",
						e);
				} finally {
					if (null != db) {
						db.close();
					}
				}
			}
		}
		return ret;
	}

	/**
	 * Copies the cursor's current row into a new InfectionRecord; the cursor must be positioned on
	 * a row and select all fourteen infect_rep columns, as the query in getInfectionReports does.
	 */
	private InfectionRecord readInfectionRecord(Cursor c){
		InfectionRecord rep = new InfectionRecord();
		rep.type = c
				.getInt(c
						.getColumnIndex("type"));
		rep.hash = c
				.getString(c
						.getColumnIndex("hash"));
		rep.name = c
				.getString(c
						.getColumnIndex("name"));
		rep.size = c
				.getLong(c
						.getColumnIndex("size"));
		rep.verCode = c
				.getInt(c
						.getColumnIndex("ver_code"));
		rep.src = c
				.getInt(c
						.getColumnIndex("src"));
		rep.scanType = c
				.getInt(c
						.getColumnIndex("scan_type"));
		rep.malType = c
				.getString(c
						.getColumnIndex("mal_type"));
		rep.datMalType = c
				.getString(c
						.getColumnIndex("dat_mal_type"));
		rep.datRecordIds = c
				.getString(c
						.getColumnIndex("dat_recordids"));
		rep.datId = c
				.getInt(c
						.getColumnIndex("dat_id"));
		rep.datVer = c
				.getString(c
						.getColumnIndex("dat_ver"));
		rep.malName = c
				.getString(c
						.getColumnIndex("mal_name"));
		rep.datMalName = c
				.getString(c
						.getColumnIndex("dat_mal_name"));
		if (LogHub.isLoggable("CloudReputationDB", Log.DEBUG)) {
			LogHub.verbose(
				"CloudReputationDB",
				"getInfectionReport() dump start");
			LogHub.verbose(
				"CloudReputationDB",
				rep.toString());
			LogHub.verbose(
				"CloudReputationDB",
				"getInfectionReport() dump end");
		}
		return rep;
	}

	/**
	 * Returns every infect_rep row and never null. A row that fails to read is logged and skipped,
	 * and an error opening or querying the database returns the rows gathered so far, possibly
	 * none.
	 */
	public List<InfectionRecord> getInfectionReports() {
		List<InfectionRecord> result = new ArrayList<InfectionRecord>();
		String sql = " SELECT  name, type, hash, size, ver_code, src, scan_type, mal_type, dat_mal_type, dat_recordids, dat_id, dat_ver, mal_name, dat_mal_name FROM infect_rep";
		synchronized (dbHelper) {
			SQLiteDatabase db = null;
			Cursor c = null;
			try {
				db = dbHelper.getReadableDatabase();
				if (db != null) {
					c = db.rawQuery(
						sql,
						null);
					if (null != c) {
                        while(c.moveToNext()){
                            try {
                                InfectionRecord rep = readInfectionRecord(c);
                                result.add(rep);
                            } catch (Exception e) {
                                LogHub.verbose(
                                    "CloudReputationDB",
                                    "get infection report data failed",
                                    e);
                            }
                        }
					}
				}
			} catch (Exception e) {
				LogHub.verbose(
					"CloudReputationDB",
					"get infection report Record failed",
					e);
			} finally {
				if (null != c) {
					c.close();
				}
				if (db != null) {
					db.close();
				}
			}
		}

		LogHub.verbose(
			"CloudReputationDB",
			"getPendingInfectionReport");
		return result;
	}
}
