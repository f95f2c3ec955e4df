/*
 * Stores PubSub messages in the "otps_events" table, alongside static counters for row count, file
 * size, oldest timestamp and an empty flag. init seeds these counters from the table, and every
 * successful insert or delete updates them. publish and saveMessageBatch both go through
 * addMessage. pollMessageBatch reads the oldest rows as PSMessages together with their ids, and
 * the caller then passes those ids to deleteEventsById.
 */
package app.ai.callback;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import app.context.AppUtil;
import app.context.CallerInfo;
import app.database.AppDataDbHelper;
import app.log.OneTrackUtil;
import app.runtime.MaintenanceTask;

/**
 * The PubSub event store: the "otps_events" table (AppDataDbHelper variant 4). Each row carries the
 * project and topic it is published to and its attribute map; PubSubUploader sends them in groups.
 */
public final class PubSubManager {
    public static final String TABLE = "otps_events";
    public static final int BATCH_SIZE = 100;

    public static volatile PubSubManager instance;
    public static AppDataDbHelper dbHelper;
    public static final AtomicLong eventCount = new AtomicLong(0);
    public static final AtomicLong dbSize = new AtomicLong(0);
    /**
     * 0 while the table is empty.
     */
    public static final AtomicLong oldestTimestamp = new AtomicLong(0);
    /**
     * 10 * 1024 * 1024 = 10,485,760 bytes.
     */
    public static long baseDbSize = 10L * 1024 * 1024;
    /**
     * Starts true and stays true until init or the first successful insert changes it.
     */
    public static volatile boolean empty = true;

    public static PubSubManager getInstance() {
        if (instance == null) {
            synchronized (PubSubManager.class) {
                if (instance == null) {
                    // The static dbHelper is set inside the lock before instance is published; the
                    // instance methods call getInstance() first so dbHelper is never null when
                    // they use it.
                    dbHelper = EventTable.open("onetrack_pubsub_events", 4);
                    instance = new PubSubManager();
                }
            }
        }
        return instance;
    }

    /** Loads the counters and schedules the daily purge of messages older than seven days. */
    public static void init() {
        getInstance();
        eventCount.set(EventTable.count(dbHelper, TABLE));
        // Must follow getInstance(), because queryOldestTimestamp reads the static dbHelper.
        oldestTimestamp.set(queryOldestTimestamp());
        refreshDbSize();
        updateEmptyState(eventCount.get() == 0);
        DbExecutor.post(new MaintenanceTask(5));
    }

    /** Stores a tracked event under the given project and topic. */
    public void publish(String projectId, String topic, CallerInfo event, HashMap attributes, boolean isAd) {
        if (event == null || event.content == null) {
            OneTrackUtil.logWarn("PubSubEventManager", "publish: empty event dropped");
            return;
        }
        // Ad events always get priority 1; other events keep their own level.
        addMessage(event.appId, event.eventName, projectId, topic, event.content.toString(),
                attributes, isAd ? 1 : event.level);
    }

    public boolean addMessage(String appId, String eventName, String projectId, String topic, String data,
                              Map attributes, int priority) {
        ContentValues values = new ContentValues();
        values.put("appid", appId);
        values.put("package", AppUtil.packageName);
        values.put("event_name", eventName);
        values.put("projectid", projectId);
        values.put("topic", topic);
        values.put("data", data == null ? new byte[0] : data.getBytes());
        // The map is copied into a HashMap before serialization and stored as a blob; a null map
        // leaves the column null, which pollMessageBatch reads back as null attributes.
        values.put("attribute", attributes == null ? null : OneTrackUtil.serialize(new HashMap(attributes)));
        values.put("priority", priority);
        // The timestamp is the insert time, so messages moved over from the events table are
        // ordered by when they arrived here, not by their original time.
        values.put("timestamp", System.currentTimeMillis());
        getInstance();
        // On failure none of the counters change.
        if (EventTable.insert(dbHelper, TABLE, values) == -1) {
            return false;
        }
        eventCount.incrementAndGet();
        // oldestTimestamp is not touched here; only init and deleteEventsById re-query it.
        updateEmptyState(false);
        refreshDbSize();
        return true;
    }

    /** Stores the TrackMessages of a batch moved over from the events table. */
    public boolean saveMessageBatch(MessageBatch batch) {
        if (batch == null || batch.messages == null) {
            return false;
        }
        boolean all = true;
        for (Object item : batch.messages) {
            TrackMessage message = (TrackMessage) item;
            // The &= keeps writing after a failure. For example, if the second of three messages
            // fails, the third is still stored and the result is false. Every moved message is
            // given priority 0.
            all &= addMessage(message.appId, message.eventName, message.projectName, message.topic, message.data,
                    message.attributes, 0);
        }
        return all;
    }

    /** The oldest messages as PSMessages; persistent marks the last batch. */
    public MessageBatch pollMessageBatch() {
        getInstance();
        ArrayList<PSMessage> messages = new ArrayList<>();
        ArrayList ids = new ArrayList();
        Cursor cursor = null;
        // Holding the helper lock keeps this read from interleaving with inserts and deletes made
        // through EventTable.
        synchronized (dbHelper) {
            try {
                cursor = dbHelper.getReadableDatabase().query(TABLE,
                        new String[]{"_id", "projectid", "topic", "data", "attribute", "timestamp"},
                        null, null, null, null, "timestamp ASC", String.valueOf(BATCH_SIZE));
                while (cursor.moveToNext()) {
                    long id = cursor.getLong(0);
                    byte[] data = cursor.getBlob(3);
                    byte[] attribute = cursor.getBlob(4);
                    Map attributes = attribute == null ? null : (Map) OneTrackUtil.deserialize(attribute);
                    messages.add(new PSMessage(id, cursor.getString(1), cursor.getString(2),
                            data == null ? "" : new String(data), attributes, cursor.getLong(5)));
                    ids.add(id);
                }
            } catch (Exception e) {
                OneTrackUtil.logError("PubSubEventManager", "pollMessageBatch failed: " + e);
                // null signals a read error; an empty table still yields a batch with no messages.
                return null;
            } finally {
                OneTrackUtil.closeCursor(cursor);
            }
        }
        // The flag is true when fewer than 100 rows came back. For example, 37 rows give true,
        // while exactly 100 rows give false even if nothing remains.
        return new MessageBatch(messages, ids, messages.size() < BATCH_SIZE);
    }

    public int deleteEventsById(List ids) {
        getInstance();
        int deleted = EventTable.deleteIds(dbHelper, TABLE, ids);
        if (deleted > 0) {
            eventCount.addAndGet(-deleted);
            // Removing rows may remove the oldest one, so the oldest timestamp is read again; it
            // becomes 0 once the table is empty.
            oldestTimestamp.set(queryOldestTimestamp());
            refreshDbSize();
            // Any count at or below zero marks the store empty.
            updateEmptyState(eventCount.get() <= 0);
        }
        return deleted;
    }

    public static long queryOldestTimestamp() {
        return EventTable.oldestTimestamp(dbHelper, TABLE);
    }

    public static void updateEmptyState(boolean isEmpty) {
        empty = isEmpty;
    }

    /** Size in bytes of the database file. */
    public static long computeTotalEvents() {
        return EventTable.fileSize(dbHelper);
    }

    public static void refreshDbSize() {
        dbSize.set(computeTotalEvents());
    }

}
