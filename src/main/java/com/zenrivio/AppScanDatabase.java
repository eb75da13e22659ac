/*
 * Caches per-package scan results in a SQLite table so that an unchanged package need not be
 * rescanned. addAppInfo stores a task's result under its package name, and fetchAppInfo fills a
 * task from the stored row only when size, modification time and engine version all still match.
 * Each public method locks on the shared helper and opens and closes the database within the call.
 * Infections are copied into a Serializable form and kept as one blob.
 */
package com.zenrivio;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zenrivio.engine.Infection;

import java.io.Serializable;

public class AppScanDatabase {

	private ScannedAppDbHelper dbHelper = null;
	private Context context = null;
	/**
	 * Created by the first getInstance call that passes a non-null context; later calls return it
	 * and ignore their context argument.
	 */
	private static AppScanDatabase instance = null;
	private final String pkgWhere = "pkg= ?";
	/**
	 * All four columns must match, so any change in file size, timestamp or engine version makes
	 * the cached row a miss.
	 */
	private final String matchWhere = " (pkg=?) and (file_size=?) and (last_modified=?) and (engine_ver=?)";

	private AppScanDatabase(Context c) {
		this.context = c.getApplicationContext();
		dbHelper = new ScannedAppDbHelper(this.context,
				"VSM_ScannedApps");
	}

	/**
	 * Returns null if no instance exists yet and the context is null.
	 */
	public synchronized static AppScanDatabase getInstance(Context c) {
		if (AppScanDatabase.instance == null && c != null) {
			instance = new AppScanDatabase(c);
		}
		return instance;
	}

	/**
	 * Returns 0 when the row was written and -1 for a null task or any failure.
	 */
	public long addAppInfo(DeltaScanTask task) {
		LogHub.verbose("ScannedAppDBHelper", "add app info");
		long result = -1;
		SQLiteDatabase db = null;
		if (task != null) {
			synchronized (this.dbHelper) {
				try {
					db = this.dbHelper.getWritableDatabase();
					result = insertRecord(db, task);
				} catch (Exception e) {
					LogHub.verbose("ScannedAppDBHelper", "add failed", e);
				} finally {
					if (null != db) {
						db.close();
					}
				}
			}
		}

		return result;
	}

	/**
	 * With CONFLICT_REPLACE and pkg as primary key, a new result for the same package replaces the
	 * old row rather than adding a second.
	 */
	private long insertRecord(SQLiteDatabase db, DeltaScanTask task) {
		long result = -1;
		Cursor cursor = null;
		ContentValues values = new ContentValues();
		try {
			values.put("file_size", task.fileSize);
			values.put("last_modified", task.lastModified);
			values.put("engine_ver", task.engineVersion);
			values.put("subitems", task.subitems);
			// When there are no infections the column is left out, so the replacing row gets the
			// default NULL blob.
			if (task.infections != null && task.infections.length > 0) {
				values.put("infection",
						SerializationUtils
								.serialize(toStored(task.infections)));
			}
			values.put("pkg", task.packageName);
			result = db.insertWithOnConflict("AppInfo", null, values,
					SQLiteDatabase.CONFLICT_REPLACE);
		} catch (Exception e) {
			LogHub.verbose("ScannedAppDBHelper", "addRecord()", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		// insertWithOnConflict returns a row id or -1; a row id of 7 becomes 0, so callers only
		// see success or failure.
		return (result >= 0) ? 0 : -1;
	}

	/**
	 * Returns true on a match, after copying subitems and any stored infections into the task; on
	 * a miss the task is not modified.
	 */
	public boolean fetchAppInfo(DeltaScanTask task) {
		boolean exists = false;
		if (task != null) {
			synchronized (this.dbHelper) {
				SQLiteDatabase db = null;
				Cursor cursor = null;
				try {
					db = this.dbHelper.getReadableDatabase();
					cursor = db.query("AppInfo", new String[] { "subitems",
							"infection" }, matchWhere, new String[] {
							task.packageName, Long.toString(task.fileSize),
							Long.toString(task.lastModified),
							task.engineVersion }, null, null, null);
					// pkg is the primary key, so at most one row can match.
					if (null != cursor && cursor.moveToFirst()) {
						task.subitems = cursor.getLong(cursor
								.getColumnIndex("subitems"));
						byte[] infections = cursor.getBlob(cursor
								.getColumnIndex("infection"));
						if (null != infections) {
							task.infections = fromStored((SerializedInfection[])SerializationUtils.deserialize(infections));
						}
						exists = true;
					}
				} catch (Exception e) {
					LogHub.verbose("ScannedAppDBHelper",
							"getScannedAppInfo failed", e);
				} finally {
					if (null != cursor) {
						cursor.close();
					}
					if (null != db) {
						db.close();
					}
				}
			}
		}

		return exists;
	}

	public void clearRecords() {
		synchronized (this.dbHelper) {
			SQLiteDatabase db = null;
			try {
				db = this.dbHelper.getWritableDatabase();
				db.delete("AppInfo", null, null);
			} catch (Exception e) {
				LogHub.verbose("ScannedAppDBHelper", "clear Record failed", e);
			} finally {
				if (db != null)
					db.close();
			}
		}
		return;
	}

	/**
	 * Keeps the array length and indexes; null entries stay null.
	 */
	SerializedInfection[] toStored(Infection[] infections) {
		SerializedInfection[] stored = new SerializedInfection[infections.length];
		for (int i = infections.length - 1; i >= 0; i--) {
			if (null != infections[i]) {
				stored[i] = new SerializedInfection(infections[i]);
			}
		}
		return stored;
	}

	/**
	 * Returns null for a null or empty array; null entries stay null at their index.
	 */
	Infection[] fromStored(SerializedInfection[] stored) {
		Infection[] infections = null;
		if (null != stored && stored.length > 0) {
			infections = new Infection[stored.length];
			for (int i = infections.length - 1; i >= 0; i--) {
				if(null != stored[i]) {
					infections[i] = stored[i].toInfection();
				}
			}
		}
		return infections;
	}

	public class ScannedAppDbHelper extends SQLiteOpenHelper {
		public ScannedAppDbHelper(Context context, String name) {
			super(context.getApplicationContext(), name, null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			LogHub.verbose("ScannedAppDBHelper", "onCreate called...");
			createTable(db);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}

		public void createTable(SQLiteDatabase db) {
			// Schema version is 1; IF NOT EXISTS lets the statement run when the table already
			// exists.
			db.execSQL("CREATE TABLE IF NOT EXISTS AppInfo ("
					+ "pkg TEXT PRIMARY KEY, "
					+ "file_size INTEGER NOT NULL DEFAULT 0, "
					+ "last_modified INTEGER NOT NULL DEFAULT 0, "
					+ "engine_ver INTEGER NOT NULL DEFAULT 0, "
					+ "subitems INTEGER NOT NULL DEFAULT 0, "
					+ "infection BLOB DEFAULT NULL " + "); ");
		}
	}

	/**
	 * Holds the six Infection values as plain fields so the array can be written with Java
	 * serialization; toInfection rebuilds an Infection from them.
	 */
	static class SerializedInfection implements Serializable {
		private String path;
		private String name;
		private String variant;
		private int action;
		private int type;
		private int purpose;

		SerializedInfection(Infection infection) {
			this.path = infection.getPath();
			this.name = infection.getName();
			this.variant = infection.getVariant();
			this.action = infection.getAction();
			this.type = infection.getType();
			this.purpose = infection.getPurpose();
		}

		Infection toInfection() {
			return new Infection(path, name, variant, action, type, purpose);
		}

	}
}
