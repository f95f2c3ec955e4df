package app.ai.callback;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import app.config.EventDbState;
import app.context.AppUtil;
import app.context.CallerInfo;
import app.database.AppDataDbHelper;
import app.log.OneTrackUtil;
import app.model.AdMonitorRecord;
import app.runtime.MaintenanceTask;

/**
 * The OneTrack event store: the "events" table (AppDataDbHelper variant 3) that tracked events wait
 * in until the upload channel sends them. Counts and the file size are kept in static fields that
 * the maintenance tasks read.
 */
public final class EventManager {
    public static final String TABLE = "events";
    /** Events are read in batches of at most this many rows. */
    public static final int BATCH_SIZE = 100;

    public static volatile EventManager instance;
    public static AppDataDbHelper dbHelper;
    public static final AtomicLong eventCount = new AtomicLong(0);
    public static final AtomicLong dbSize = new AtomicLong(0);
    /** Size the database is trimmed back to when it grows past it (MaintenanceTask 4). */
    public static long baseDbSize = 10L * 1024 * 1024;

    /** Keys of caught ad exceptions already reported today, so each is reported once a day. */
    private static final Set<String> reportedToday = Collections.synchronizedSet(new HashSet<String>());
    private static long reportedDay;

    public static EventManager getInstance() {
        if (instance == null) {
            synchronized (EventManager.class) {
                if (instance == null) {
                    dbHelper = EventTable.open("onetrack_events", 3);
                    instance = new EventManager();
                }
            }
        }
        return instance;
    }

    /** Loads the counters and schedules the daily purge of events older than seven days. */
    public static void initialize() {
        EventManager manager = getInstance();
        eventCount.set(manager.getTotalEventsNumber());
        refreshDbSize();
        EventDbState.setEmpty(eventCount.get() == 0);
        DbExecutor.post(new MaintenanceTask(3));
    }

    /**
     * True when the same caught exception (event url, code, method and exception type) was
     * already reported today.
     */
    public static boolean isBlocked(AdMonitorRecord adEvent, int code, String method, Exception exc) {
        long today = OneTrackUtil.getTodayMidnightTime();
        synchronized (reportedToday) {
            if (today != reportedDay) {
                reportedToday.clear();
                reportedDay = today;
            }
            String key = (adEvent == null ? "" : adEvent.url) + "|" + code + "|" + method + "|"
                    + (exc == null ? "" : exc.getClass().getName());
            return !reportedToday.add(key);
        }
    }

    /** Stores the event; ad events go in with priority 1, others with the event's level. */
    public void dispatch(CallerInfo event, boolean isAd) {
        if (event == null || event.content == null) {
            OneTrackUtil.logWarn("EventManager", "dispatch: empty event dropped");
            return;
        }
        ContentValues values = new ContentValues();
        values.put("appid", event.appId);
        values.put("package", AppUtil.packageName);
        values.put("event_name", event.eventName);
        values.put("priority", isAd ? 1 : event.level);
        values.put("data", event.content.toString().getBytes());
        values.put("timestamp", event.timestamp > 0 ? event.timestamp : System.currentTimeMillis());
        getInstance();
        if (EventTable.insert(dbHelper, TABLE, values) != -1) {
            eventCount.incrementAndGet();
            EventDbState.setEmpty(false);
            refreshDbSize();
            UploadExecutor.workerQueue.requestUpload(isAd ? 1 : event.level);
        }
    }

    /** Adds the PubSub messages of a batch as events; true when every row was written. */
    public boolean saveBatch(MessageBatch batch) {
        if (batch == null || batch.messages == null) {
            return false;
        }
        boolean all = true;
        boolean saved = false;
        for (Object item : batch.messages) {
            PSMessage message = (PSMessage) item;
            ContentValues values = new ContentValues();
            JSONObject header = null;
            try {
                header = new JSONObject(message.mData).optJSONObject("H");
            } catch (Exception e) {
                OneTrackUtil.logDebug("EventManager", "saveBatch: data is not an event: " + e.getMessage());
            }
            values.put("appid", header == null ? "" : header.optString("app_id"));
            values.put("package", header == null ? "" : header.optString("pkg"));
            values.put("event_name", header == null ? "" : header.optString("event"));
            values.put("priority", 0);
            values.put("data", message.mData == null ? new byte[0] : message.mData.getBytes());
            values.put("timestamp", message.mTimestamp > 0 ? message.mTimestamp : System.currentTimeMillis());
            if (EventTable.insert(dbHelper, TABLE, values) == -1) {
                all = false;
            } else {
                eventCount.incrementAndGet();
                saved = true;
            }
        }
        refreshDbSize();
        if (saved) {
            EventDbState.setEmpty(false);
            UploadExecutor.workerQueue.requestUpload(0);
        }
        return all;
    }

    /** The oldest stored events as TrackMessages, for the move to the PubSub store. */
    public MessageBatch collectEvents() {
        ArrayList messages = new ArrayList();
        ArrayList ids = new ArrayList();
        Cursor cursor = null;
        synchronized (dbHelper) {
            try {
                SQLiteDatabase db = dbHelper.getReadableDatabase();
                cursor = db.query(TABLE, new String[]{"_id", "appid", "event_name", "data"}, null, null, null, null,
                        "timestamp ASC", String.valueOf(BATCH_SIZE));
                while (cursor.moveToNext()) {
                    long id = cursor.getLong(0);
                    TrackMessage message = new TrackMessage(cursor.getString(1), id, cursor.getString(2), null, null, null);
                    byte[] data = cursor.getBlob(3);
                    message.data = data == null ? null : new String(data);
                    messages.add(message);
                    ids.add(id);
                }
            } catch (Exception e) {
                OneTrackUtil.logError("EventManager", "collectEvents failed: " + e);
                return null;
            } finally {
                OneTrackUtil.closeCursor(cursor);
            }
        }
        return new MessageBatch(messages, ids, messages.size() < BATCH_SIZE);
    }

    /** Up to BATCH_SIZE events of one priority, oldest first: ids and event JSON. */
    public MessageBatch getBatch(int priority) {
        ArrayList messages = new ArrayList();
        ArrayList ids = new ArrayList();
        Cursor cursor = null;
        synchronized (getInstance().dbHelper) {
            try {
                cursor = dbHelper.getReadableDatabase().query(TABLE, new String[]{"_id", "data"}, "priority = ?",
                        new String[]{String.valueOf(priority)}, null, null, "timestamp ASC", String.valueOf(BATCH_SIZE));
                while (cursor.moveToNext()) {
                    ids.add(cursor.getLong(0));
                    byte[] data = cursor.getBlob(1);
                    messages.add(data == null ? "" : new String(data));
                }
            } catch (Exception e) {
                OneTrackUtil.logError("EventManager", "getBatch failed: " + e);
                return null;
            } finally {
                OneTrackUtil.closeCursor(cursor);
            }
        }
        return new MessageBatch(messages, ids, messages.size() < BATCH_SIZE);
    }

    public int deleteByIds(List ids) {
        int deleted = EventTable.deleteIds(getInstance().dbHelper, TABLE, ids);
        if (deleted > 0) {
            eventCount.addAndGet(-deleted);
            EventDbState.setEmpty(eventCount.get() <= 0);
            refreshDbSize();
        }
        return deleted;
    }

    public long getTotalEventsNumber() {
        return EventTable.count(dbHelper, TABLE);
    }

    /** Size in bytes of the database file. */
    public static long computeTotalEvents() {
        return EventTable.fileSize(getInstance().dbHelper);
    }

    public static void refreshDbSize() {
        dbSize.set(computeTotalEvents());
    }
}
