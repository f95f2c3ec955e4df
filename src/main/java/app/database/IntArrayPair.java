package app.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;

import androidx.room.BinderQueueConnection;
import app.context.AppUtil;
import app.log.OneTrackUtil;
import app.model.AdMonitorRecord;
import admonitor.AdMonitorUploadScheduler;

/**
 * One class for three roles.
 * - A pair of int arrays (keys, values), e.g. the light or dark tokens of a material token set.
 * - Kinds 4 and 5: an id service connection (connection) and the one-slot queue its binder lands in.
 * - getInstance(): the ad monitor store ("AdMonitorManager"), the "monitor" table of the "onetrack_ad"
 *   database (AppDataDbHelper variant 0). counter, recordCount and remaining are one row counter.
 */
public final class IntArrayPair {
    /** A failed row is tried this many times before it is dropped. */
    public static final int MAX_SEND_COUNT = 3;
    public static final int BATCH_SIZE = 20;
    public static volatile IntArrayPair instance;

    public int[] keys;
    public int[] values;
    public Object connection;
    public Object queue;
    public Object dbHelper;
    public Object counter;
    public Object recordCount;
    public Object remaining;

    public IntArrayPair(int[] keys, int[] values) {
        this.keys = keys;
        this.values = values;
    }

    public IntArrayPair(int kind) {
        this.queue = new LinkedBlockingQueue(1);
        this.connection = new BinderQueueConnection(kind == 4 ? 3 : 7, this);
    }

    private IntArrayPair() {
    }

    public static IntArrayPair getInstance() {
        if (instance == null) {
            synchronized (IntArrayPair.class) {
                if (instance == null) {
                    IntArrayPair store = new IntArrayPair();
                    store.dbHelper = new AppDataDbHelper(AppUtil.getSafeContext(), "onetrack_ad", null, 2, 0);
                    AtomicLong count = new AtomicLong(0);
                    store.counter = count;
                    store.recordCount = count;
                    store.remaining = count;
                    instance = store;
                    store.refresh();
                }
            }
        }
        return instance;
    }

    /** Counts the stored rows again. */
    public void refresh() {
        AppDataDbHelper helper = (AppDataDbHelper) dbHelper;
        synchronized (helper) {
            try {
                ((AtomicLong) recordCount).set(DatabaseUtils.queryNumEntries(helper.getReadableDatabase(), "monitor"));
            } catch (Exception e) {
                OneTrackUtil.logError("AdMonitorManager", "refresh error: " + e.getMessage());
            }
        }
    }

    /**
     * The oldest rows (at most BATCH_SIZE) as events; databaseExists of the result marks the last
     * batch.
     */
    public AdMonitorUploadScheduler fetchBatch() {
        AppDataDbHelper helper = (AppDataDbHelper) dbHelper;
        ArrayList<AdMonitorRecord> events = new ArrayList<>();
        Cursor cursor = null;
        synchronized (helper) {
            try {
                cursor = helper.getReadableDatabase().query("monitor", null, null, null, null, null,
                        "timestamp ASC", String.valueOf(BATCH_SIZE));
                while (cursor.moveToNext()) {
                    AdMonitorRecord event = new AdMonitorRecord();
                    event.id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
                    event.appId = cursor.getString(cursor.getColumnIndexOrThrow("appid"));
                    event.packageName = cursor.getString(cursor.getColumnIndexOrThrow("package"));
                    event.eventName = cursor.getString(cursor.getColumnIndexOrThrow("event_name"));
                    event.url = cursor.getString(cursor.getColumnIndexOrThrow("url"));
                    event.otEventId = cursor.getString(cursor.getColumnIndexOrThrow("ot_event_id"));
                    event.urlCount = cursor.getInt(cursor.getColumnIndexOrThrow("url_count"));
                    event.urlIndex = cursor.getInt(cursor.getColumnIndexOrThrow("url_index"));
                    event.timestamp = cursor.getLong(cursor.getColumnIndexOrThrow("timestamp"));
                    events.add(event);
                }
            } catch (Exception e) {
                OneTrackUtil.logError("AdMonitorManager", "fetchBatch error: " + e.getMessage());
                return null;
            } finally {
                OneTrackUtil.closeCursor(cursor);
            }
        }
        return new AdMonitorUploadScheduler(events, events.size() < BATCH_SIZE);
    }

    /** Sent rows are removed. */
    public void markUploaded(List ids) {
        AppDataDbHelper helper = (AppDataDbHelper) dbHelper;
        synchronized (helper) {
            try {
                int deleted = helper.getWritableDatabase().delete("monitor", "_id in (" + placeholders(ids) + ")", args(ids, null));
                ((AtomicLong) recordCount).addAndGet(-deleted);
            } catch (Exception e) {
                OneTrackUtil.logError("AdMonitorManager", "markUploaded error: " + e.getMessage());
            }
        }
    }

    /** Failed rows count one more try; rows at MAX_SEND_COUNT tries are removed. */
    public void markFailed(List ids) {
        AppDataDbHelper helper = (AppDataDbHelper) dbHelper;
        synchronized (helper) {
            try {
                SQLiteDatabase db = helper.getWritableDatabase();
                String where = "_id in (" + placeholders(ids) + ")";
                db.execSQL("UPDATE monitor SET send_count = send_count + 1 WHERE " + where, args(ids, null));
                int deleted = db.delete("monitor", where + " AND send_count >= ?", args(ids, String.valueOf(MAX_SEND_COUNT)));
                ((AtomicLong) recordCount).addAndGet(-deleted);
            } catch (Exception e) {
                OneTrackUtil.logError("AdMonitorManager", "markFailed error: " + e.getMessage());
            }
        }
    }

    private static String placeholders(List ids) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < ids.size(); i++) {
            builder.append(i == 0 ? "?" : ",?");
        }
        return builder.toString();
    }

    /** The ids as bind arguments, with one more argument after them when extra is not null. */
    private static String[] args(List ids, String extra) {
        String[] args = new String[ids.size() + (extra == null ? 0 : 1)];
        for (int i = 0; i < ids.size(); i++) {
            args[i] = String.valueOf(ids.get(i));
        }
        if (extra != null) {
            args[ids.size()] = extra;
        }
        return args;
    }
}
