/*
 * Wraps one table of an AppDataDbHelper database for the event stores. Each row method
 * synchronizes on the helper object and catches any exception, logs it, and returns a neutral
 * value instead: -1 for insert, and 0 for count, delete and oldest timestamp. Callers check these
 * values rather than handling exceptions. fileSize is the one method that reads the disk without
 * taking the helper lock.
 */
package app.ai.callback;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.List;

import app.context.AppUtil;
import app.database.AppDataDbHelper;
import app.log.OneTrackUtil;

/**
 * Row operations shared by the event stores (EventManager, PubSubManager, the AbilityNode cache):
 * one table in one AppDataDbHelper database, always used under the helper's lock.
 */
final class EventTable {
    private EventTable() {
    }

    /**
     * Passes the database name, a null cursor factory, schema version 1 and the store's variant
     * straight through to the helper.
     */
    static AppDataDbHelper open(String name, int variant) {
        return new AppDataDbHelper(AppUtil.getSafeContext(), name, null, 1, variant);
    }

    static long insert(AppDataDbHelper helper, String table, ContentValues values) {
        synchronized (helper) {
            try {
                // SQLiteDatabase.insert returns the new row id, or -1 when the row could not be
                // written; callers only update their counters when the result is not -1.
                return helper.getWritableDatabase().insert(table, null, values);
            } catch (Exception e) {
                OneTrackUtil.logError("EventTable", "insert into " + table + " failed: " + e);
                return -1;
            }
        }
    }

    static long count(AppDataDbHelper helper, String table) {
        synchronized (helper) {
            try {
                // If counting fails, 0 is returned, so callers seed their counters as if the table
                // were empty.
                return DatabaseUtils.queryNumEntries(helper.getReadableDatabase(), table);
            } catch (Exception e) {
                OneTrackUtil.logError("EventTable", "count " + table + " failed: " + e);
                return 0;
            }
        }
    }

    static int deleteIds(AppDataDbHelper helper, String table, List<?> ids) {
        // Returning early for an empty list also avoids building "_id in ()", which is not valid
        // SQL.
        if (helper == null || ids == null || ids.isEmpty()) {
            return 0;
        }
        // One placeholder per id: ids 5, 6 and 7 give "_id in (?,?,?)" with the arguments "5",
        // "6", "7".
        StringBuilder where = new StringBuilder("_id in (");
        for (int i = 0; i < ids.size(); i++) {
            where.append(i == 0 ? "?" : ",?");
        }
        where.append(")");
        String[] args = new String[ids.size()];
        for (int i = 0; i < args.length; i++) {
            args[i] = String.valueOf(ids.get(i));
        }
        synchronized (helper) {
            try {
                // The result counts only rows actually removed, so ids that are already gone do
                // not lower it.
                return helper.getWritableDatabase().delete(table, where.toString(), args);
            } catch (Exception e) {
                OneTrackUtil.logError("EventTable", "delete from " + table + " failed: " + e);
                return 0;
            }
        }
    }

    /** Oldest timestamp in the table, or 0 when it is empty. */
    static long oldestTimestamp(AppDataDbHelper helper, String table) {
        Cursor cursor = null;
        synchronized (helper) {
            try {
                SQLiteDatabase db = helper.getReadableDatabase();
                // Ascending order with limit "1" returns just the oldest row.
                cursor = db.query(table, new String[]{"timestamp"}, null, null, null, null, "timestamp ASC", "1");
                return cursor.moveToFirst() ? cursor.getLong(0) : 0L;
            } catch (Exception e) {
                OneTrackUtil.logError("EventTable", "oldest timestamp of " + table + " failed: " + e);
                return 0L;
            } finally {
                OneTrackUtil.closeCursor(cursor);
            }
        }
    }

    static long fileSize(AppDataDbHelper helper) {
        try {
            File file = AppUtil.getSafeContext().getDatabasePath(helper.getDatabaseName());
            // A database file that has not been created yet counts as 0 bytes.
            return file.exists() ? file.length() : 0L;
        } catch (Exception e) {
            return 0L;
        }
    }
}
