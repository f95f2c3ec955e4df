/*
 * A single SQLiteOpenHelper whose integer variant picks one of several table layouts for the
 * database file it opens. SQLiteOpenHelper calls onCreate when the file is new, onUpgrade when the
 * stored version is lower than the requested one, and onDowngrade when it is higher, and each
 * callback switches on the variant. The static create methods are shared by onCreate and
 * onDowngrade, so a table dropped on downgrade comes back with the same columns. Variants 0, 5 and
 * 8 log and swallow SQL errors on their create paths; the others let exceptions propagate.
 */
package app.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import app.log.OneTrackUtil;

public final class AppDataDbHelper extends SQLiteOpenHelper {

	// Selects which schema this helper creates and maintains
	public final int variant;

	/**
	 * The variant is assigned after the super constructor and is read only in the callbacks, which
	 * run on the first open, so it is already set when they run.
	 */
	public AppDataDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version, int variant) {
		super(context, name, factory, version);
		this.variant = variant;
	}

	// 广告上报表
	public static void createMonitorTable(SQLiteDatabase db) {
		// A failure, for example when the table already exists, is logged and swallowed, so the
		// caller returns normally without the table being created.
		try {
			db.execSQL("CREATE TABLE monitor (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ "appid TEXT,"
					+ "package TEXT,"
					+ "event_name TEXT,"
					+ "url TEXT,"
					+ "ot_event_id TEXT,"
					+ "send_count INTEGER DEFAULT 0,"
					+ "url_count INTEGER DEFAULT 0,"
					+ "url_index INTEGER DEFAULT 0,"
					+ "timestamp INTEGER"
					+ ")");
		} catch (Throwable e) {
			OneTrackUtil.logError("AdMonitorManager", "createTable error:" + e.getMessage());
			e.printStackTrace();
		}
	}

	@Override
	public final void onCreate(SQLiteDatabase db) {
		// Each case builds a different schema, and variants 3, 5 and the default all create a
		// table named events with different columns, so the variant must match the file it opens.
		switch (this.variant) {
			case 0:
				createMonitorTable(db);
				break;
			case 1:
				db.execSQL("CREATE TABLE events_cloud ("
						+ "_id "
						+ " INTEGER PRIMARY KEY AUTOINCREMENT,"
						+ "app_id TEXT,"
						+ "cloud_data TEXT,"
						+ "timestamp INTEGER,"
						+ "data_hash TEXT"
						+ ")");
				Log.d("ConfigDatabaseHelper", "onCreate: ");
				break;
			case 2:
				db.execSQL("CREATE TABLE project_info (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
						+ "appId TEXT,"
						+ "projectId TEXT,"
						+ "privateKeyId TEXT,"
						+ "topics BLOB,"
						+ "tokenBean TEXT,"
						+ "timestamp INTEGER)");
				break;
			case 3:
				db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
						+ "appid TEXT,"
						+ "package TEXT,"
						+ "event_name TEXT,"
						+ "priority INTEGER,"
						+ "data BLOB,"
						+ "timestamp INTEGER"
						+ ")");
				break;
			case 4:
				db.execSQL("CREATE TABLE otps_events (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
						+ "appid TEXT,"
						+ "package TEXT,"
						+ "event_name TEXT,"
						+ "projectid TEXT,"
						+ "topic TEXT,"
						+ "data BLOB,"
						+ "attribute BLOB,"
						+ "priority INTEGER,"
						+ "timestamp INTEGER)");
				break;
			case 5:
				createEventsTable(db);
				break;
			case 6:
				// Only variants 6 and 7 check for a null database; a null there creates nothing
				// instead of throwing.
				if (db != null) {
					db.execSQL("CREATE TABLE crash (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
							+ "app_id TEXT,"
							+ "task_id INTEGER,"
							+ "type TEXT,"
							+ "dgt TEXT,"
							+ "deadline INTEGER,"
							+ "uploaded INTEGER)");
				}
				break;
			case 7:
				if (db != null) {
					db.execSQL("CREATE TABLE app_stats (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
							+ "app_id TEXT,"
							+ "date INTEGER,"
							+ "stage TEXT,"
							+ "reason TEXT,"
							+ "count INTEGER)");
					// Both tables are created in the same callback, so with this variant a file
					// never holds one without the other.
					db.execSQL("CREATE TABLE event_stats (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
							+ "app_id TEXT,"
							+ "date INTEGER,"
							+ "event TEXT,"
							+ "count INTEGER)");
				}
				break;
			case 8:
				OneTrackUtil.logDebug("ProfilerMonitorDBHelper", "onCreate execute");
				createMemoryExceedTable(db);
				break;
			// Reached by any variant outside 0 to 8, including negative values.
			default:
				db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
						+ "method_type TEXT, "
						+ "appid TEXT,"
						+ "plugin_id TEXT,"
						+ "event_name TEXT,"
						+ "data BLOB,"
						+ "dataMap BLOB,"
						+ "data_size INTEGER,"
						+ "config TEXT,"
						+ "timestamp INTEGER"
						+ ")");
				break;
		}
	}

	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Variants 0, 5 and 8 drop their table and recreate it empty, so stored rows are lost;
		// every other variant defers to the base class, which throws an SQLiteException and
		// refuses the downgrade.
		switch (variant) {
			case 0:
				try {
					db.execSQL("drop table if exists " + "monitor");
				} catch (Throwable e) {
					OneTrackUtil.logError("AdMonitorManager", "dropTable error:" + e.getMessage());
					e.printStackTrace();
				}
				// This runs even if the drop failed; if the old table is still there, the create
				// fails too and is only logged.
				createMonitorTable(db);
				break;
			case 5:
				try {
					db.execSQL("drop table if exists " + "events");
				} catch (Throwable e) {
					OneTrackUtil.logError("SystemImpCacheManager", "dropTable error:" + e.getMessage());
					e.printStackTrace();
				}
				createEventsTable(db);
				break;
			case 8:
				try {
					db.execSQL("drop table if exists " + "memory_exceed_info");
				} catch (Throwable e) {
					OneTrackUtil.logError("ProfilerMonitorDBHelper", "dropTable error:" + e.getMessage());
					e.printStackTrace();
				}
				createMemoryExceedTable(db);
				break;
			default:
				super.onDowngrade(db, oldVersion, newVersion);
				break;
		}
	}

	@Override
	public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		switch (this.variant) {
			case 0:
				// Only the exact step from 1 to 2 is handled, so for example an upgrade from 1 to
				// 3 runs none of these statements.
				if (newVersion == 2 && oldVersion == 1) {
					try {
						// All three statements share one try, so if the second throws, the third
						// is skipped and the first stays applied.
						db.execSQL("ALTER TABLE monitor ADD COLUMN ot_event_id TEXT;");
						db.execSQL("ALTER TABLE monitor ADD COLUMN url_count INTEGER DEFAULT 0;");
						db.execSQL("ALTER TABLE monitor ADD COLUMN url_index INTEGER DEFAULT 0;");
					} catch (Throwable e) {
						OneTrackUtil.logError("AdMonitorManager", "adMTableAddColumn error:" + e.getMessage());
						e.printStackTrace();
					}
				}
				break;
			// For these variants an upgrade changes only the stored version number and leaves the
			// tables as they are.
			case 1:
			case 2:
			case 3:
			case 4:
				break;
			case 5:
				if (newVersion == 2 && oldVersion == 1) {
					try {
						// Adds to an events table from version 1 the columns that
						// createEventsTable already includes when it builds the table.
						db.execSQL("ALTER TABLE events ADD COLUMN projectid TEXT;");
						db.execSQL("ALTER TABLE events ADD COLUMN topic TEXT;");
					} catch (Throwable e) {
						OneTrackUtil.logError("SystemImpCacheManager", "addPBColumn error:" + e.getMessage());
						e.printStackTrace();
					}
				}
				break;
			// Covers variants 6, 7 and 8 and any value outside 0 to 8, which get no schema change
			// on upgrade.
			default:
				return;
		}

	}

	private final void migrateSchemaStep1(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	private final void migrateSchemaStep2(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	private final void migrateSchemaStep3(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	private final void migrateSchemaStep4(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	private final void migrateSchemaStep5(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	private final void migrateSchemaStep6(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	private final void migrateSchemaStep7(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	private final void migrateSchemaStep8(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Shared by variant 8's onCreate and onDowngrade, so both build the same columns.
	 */
	public static void createMemoryExceedTable(SQLiteDatabase db) {
		try {
			db.execSQL("CREATE TABLE memory_exceed_info (_id INTEGER PRIMARY KEY AUTOINCREMENT,date INTEGER,app_id TEXT,pkg TEXT,event_name TEXT,discard_count INTEGER,timestamp INTEGER)");
		} catch (Throwable  e) {
			OneTrackUtil.logError("ProfilerMonitorDBHelper", "createTable error:" + e.getMessage());
			e.printStackTrace();
		}
	}

	// 系统事件表
	public static void createEventsTable(SQLiteDatabase db) {
		// Like the other create helpers, an error here is logged and swallowed, so onCreate and
		// onDowngrade for variant 5 return normally even when the table was not created.
		try {
			db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ "appid TEXT,"
					+ "projectid TEXT,"
					+ "topic TEXT,"
					+ "event_name TEXT,"
					+ "data TEXT,"
					+ "attribute TEXT,"
					+ "timestamp INTEGER"
					+ ")");
		} catch (Throwable e) {
			OneTrackUtil.logError("SystemImpCacheManager", "createTable error:" + e.getMessage());
			e.printStackTrace();
		}
	}

}
