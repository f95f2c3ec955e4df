/*
 * Stores tracking events in a local SQLite table as encrypted blobs and returns them in batches,
 * oldest first. addEvent encrypts a record's data and dataMap and inserts one row. restoreEvents
 * reads up to 300 rows, decrypts them into EventRecords and returns them with their row ids in a
 * MessageBatch. deleteIdsSync removes rows by id. These three lock on the shared dbHelper and
 * update two shared counters, eventCount and dbSize; checkDatabaseSize reads dbSize to schedule or
 * cancel a delayed size-check message on the handler. The constructor must run first, through
 * getInstance, because it assigns the static handler and dbHelper that every static method uses.
 */
package com.xiaomi.onetrack.cache;

import admonitor.TypedJobHandler;
import app.ai.callback.DbExecutor;
import app.ai.callback.MessageBatch;
import app.context.AppUtil;
import crypto.Crypto;
import app.database.AppDataDbHelper;
import app.ai.format.TextHelper;
import app.log.OneTrackUtil;
import app.log.StorageUtils;
import app.model.AppInfo;
import app.runtime.MaintenanceTask;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteBlobTooBigException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;

public final class CacheRunnableManager {
    private static final String TAG = "CacheRunnableManager";
    /**
     * Message code for the delayed size check; checkDatabaseSize tests hasMessages on it, so at
     * most one such message is pending.
     */
    private static final int MESSAGE_CHECK_OVERSIZE = 1;
    private static final long CHECK_OVERSIZE_DELAY = 2 * 60 * 1000L;
    private static final long CHECK_BASESIZE_DELAY = 5 * 60 * 1000L;
    /**
     * Headroom of 30 MB above baseDbSize; once dbSize passes base plus this, the size check is
     * scheduled with the shorter 2 minute delay.
     */
    static final long MAX_DB_SIZE = 30 * 1024 * 1024L;
    private static final long LOAD_DELAY_TIME = 1 * 1000L;
    private static final String TABLE_EVENTS = "events";

    /**
     * Set only by getInstance; constructing it also assigns the static handler and dbHelper
     * fields.
     */
    public static volatile CacheRunnableManager instance;
    /**
     * Seeded from a row count at construction (-1 if that query failed), raised by one per
     * inserted row and lowered by the number of deleted rows.
     */
    public static final AtomicLong eventCount = new AtomicLong(0); // 事件数量
    /**
     * Approximate database size in bytes: set to the file length at construction and after each
     * successful delete, and grown in between by the encrypted payload lengths of each insert.
     */
    public static final AtomicLong dbSize = new AtomicLong(0); // 数据库大小
    /**
     * Baseline that every size threshold in this class is measured above.
     */
    public static final long baseDbSize = StorageUtils.getStorageBaseSize();

    // 数据库相关
    public static TypedJobHandler handler;
    public static AppDataDbHelper dbHelper;

    public CacheRunnableManager() {
        Context context = AppUtil.getSafeContext();
        handler = new TypedJobHandler(Looper.getMainLooper(), 4);
        dbHelper = new AppDataDbHelper(
                context,
                "ot_cache_runnable",
                null,
                1,
                9
        );
        // get total events num
        long totalEvents = getTotalEventsNumber();
        eventCount.set(totalEvents);
        // Posted on DbExecutor with a 1 second delay, so the constructor does not wait for it.
        DbExecutor.postDelayed(new MaintenanceTask(9), LOAD_DELAY_TIME);
        try {
            // The file length seeds dbSize; checkDatabaseSize then arms the check at once if the
            // file already exceeds baseDbSize.
            long databaseSize = getDatabaseFileSize();
            OneTrackUtil.logDebug(TAG, "check db size,checkDatabaseSize->DB size is " + databaseSize + " bytes");
            dbSize.set(databaseSize);
            checkDatabaseSize();
        } catch (Exception e) {
            OneTrackUtil.logErrorWithThrowable(TAG, "checkDatabaseSize error", e);
        }
    }

    /**
     * 获取单例实例
     */
    public static CacheRunnableManager getInstance() {
        // Double-checked locking on the volatile field: the unsynchronized test keeps the common
        // path lock-free, and the second test inside the class lock stops two threads from both
        // constructing.
        if (instance == null) {
            AppUtil.getSafeContext();
            if (instance == null) {
                synchronized (CacheRunnableManager.class) {
                    if (instance == null) {
                        instance = new CacheRunnableManager();
                    }
                }
            }
        }
        return instance;
    }

    /**
     * 添加事件到数据库
     */
    public static boolean addEvent(EventRunnable eventRunnable) {
        // Hard cap at baseDbSize + 31 MB, 1 MB above the scheduling threshold. With a 10 MB base,
        // an event arriving while dbSize is 42 MB is dropped, and the size check is armed instead.
        if (dbSize.get() > baseDbSize + 31 * 1024 * 1024L) {
            OneTrackUtil.logWarn(TAG, "Database exceeds the maximum size of 31MB, discard event " + eventRunnable.getRecord().eventName);
            checkDatabaseSize();
            return false;
        }
        try {
            boolean success = false;
            EventRecord record = eventRunnable.getRecord();
            // 序列化事件数据
            byte[] dataBytes = null;
            // data and dataMap are encrypted separately; each is stored only when non-empty, and a
            // record with neither is rejected below.
            if (!TextUtils.isEmpty(eventRunnable.getRecord().data)) {
                dataBytes = Crypto.encrypt(eventRunnable.getRecord().data);
            }
            byte[] dataMapBytes = null;
            if (eventRunnable.getRecord().dataMap != null && !eventRunnable.getRecord().dataMap.isEmpty()) {
                String s = OneTrackUtil.mapToJsonObject(eventRunnable.getRecord().dataMap, true).toString();
                if (!TextUtils.isEmpty(s)) {
                    dataMapBytes = Crypto.encrypt(s);
                }
            }
            if (dataBytes == null && dataMapBytes == null) {
                OneTrackUtil.logError(TAG, "encrypted data is null");
                return false;
            }
            int length1 = 0;
            if (dataBytes != null) {
                length1 = dataBytes.length;
                // Each encrypted blob is capped at 300 KB (307200 bytes) on its own, so a 200 KB
                // data blob plus a 200 KB dataMap blob still passes.
                if (length1 > 300 * 1024) {
                    OneTrackUtil.logError(TAG, "encrypted data is too large blob " + "***");
                    return false;
                }
            }
            int length2 = 0;
            if (dataMapBytes != null) {
                length2 = dataMapBytes.length;
                if (length2 > 300 * 1024) {
                    OneTrackUtil.logError(TAG, "encrypted data is too large blob " + "***");
                    return false;
                }
            }
            // Sum of the encrypted lengths, added to dbSize after a successful insert. Other
            // columns and SQLite overhead are not counted, so dbSize only approximates the file
            // until the next delete re-reads it.
            long len = length1 + length2;
            // 准备插入值
            ContentValues values = new ContentValues();
            values.put("method_type", record.methodType.name());
            values.put("appid", record.appId);
            values.put("plugin_id", record.pluginId);
            values.put("event_name", record.eventName);
            values.put("data", dataBytes);
            values.put("dataMap", dataMapBytes);
            values.put("data_size", record.dataSize);
            values.put("config", AppInfo.toJson(record.config));
            // Insert time; restoreEvents orders by this column, so events come back in arrival
            // order.
            values.put("timestamp", System.currentTimeMillis());
            // 执行插入操作
            synchronized (dbHelper) {
                long row = dbHelper.getWritableDatabase()
                        .insertOrThrow("events", null, values);
                OneTrackUtil.logDebug(TAG, "addRunnable , row=" + row);
                if (row != -1) {
                    long eventNum = eventCount.incrementAndGet();
                    OneTrackUtil.logDebug(TAG, "添加后，DB 中事件个数为 " + eventNum);
                    dbSize.addAndGet(len);
                    success = true;
                }
            }
            return success;
        } catch (Exception e) {
            OneTrackUtil.logErrorWithThrowable(TAG, "addEvent error, e: ", e);
        }
        return false;
    }

    public static MessageBatch restoreEvents() {
        synchronized (dbHelper) {
            ArrayList<EventRecord> messages = new ArrayList<>();
            ArrayList<Long> keys = new ArrayList<>();
            ArrayList<Long> skipped = new ArrayList<>();
            Cursor cursor = null;
            try {
                // Reads at most the 300 oldest rows by timestamp; the limit is passed as the
                // string form that query expects.
                cursor = dbHelper.getReadableDatabase()
                        .query("events",
                                null,
                                null,
                                null,
                                null,
                                null,
                                "timestamp ASC",
                                String.valueOf(300));
                // 获取列索引
                int idIndex = cursor.getColumnIndexOrThrow("_id");
                int methodTypeIndex = cursor.getColumnIndexOrThrow("method_type");
                int appidIndex = cursor.getColumnIndexOrThrow("appid");
                int pluginIdIndex = cursor.getColumnIndexOrThrow("plugin_id");
                int eventNameIndex = cursor.getColumnIndexOrThrow("event_name");
                int dataIndex = cursor.getColumnIndexOrThrow("data");
                int dataMapIndex = cursor.getColumnIndexOrThrow("dataMap");
                int dataSizeIndex = cursor.getColumnIndexOrThrow("data_size");
                int configIndex = cursor.getColumnIndexOrThrow("config");
                long batchSize = 0L;
                int count = 0;
                while (cursor.moveToNext()) {
                    long id = cursor.getLong(idIndex);
                    String methodTypeStr = cursor.getString(methodTypeIndex);
                    String appid = cursor.getString(appidIndex);
                    String pluginId = cursor.getString(pluginIdIndex);
                    String eventName = cursor.getString(eventNameIndex);
                    byte[] byteData = cursor.getBlob(dataIndex);
                    byte[] byteMapData = cursor.getBlob(dataMapIndex);
                    long dataSize = cursor.getLong(dataSizeIndex);
                    String configJson = cursor.getString(configIndex);
                    // 反序列化事件数据
                    String data = null;
                    // A null or empty blob leaves its string null, which the emptiness check below
                    // treats as having no payload.
                    if (byteData != null && byteData.length > 0) {
                        data = Crypto.decrypt(byteData);
                    }
                    String mapData = null;
                    if (byteMapData != null && byteMapData.length > 0) {
                        mapData = Crypto.decrypt(byteMapData);
                    }
                    // Rows with no decryptable payload or with empty config are skipped and deleted
                    // after the scan. Their ids are not returned and they do not count toward 300.
                    if (TextUtils.isEmpty(data) && TextUtils.isEmpty(mapData)) {
                        skipped.add(id);
                        continue;
                    }
                    EventRecord record = new EventRecord();
                    record.methodType = TrackType.fromName(methodTypeStr);
                    record.appId = appid;
                    record.pluginId = pluginId;
                    record.eventName = eventName;
                    record.data = data;
                    if (!TextUtils.isEmpty(mapData)) {
                        // The stored JSON text of the map is parsed back into a map.
                        record.dataMap = OneTrackUtil.jsonObjectToMap(new JSONObject(mapData));
                    }
                    record.dataSize = dataSize;
                    if (TextUtils.isEmpty(configJson)) {
                        skipped.add(id);
                        continue;
                    }
                    record.config = AppInfo.fromJson(configJson);
                    messages.add(record);
                    keys.add(id);
                    count++;
                    batchSize += record.dataSize;
                    // stop once a batch holds 5MB of event data
                    if (batchSize >= 5 * 1024 * 1024L) {
                        OneTrackUtil.logDebug(TAG, "reached max len: " + batchSize);
                        break;
                    }
                }
                // Skipped rows are deleted while this lock is still held (the monitor is
                // reentrant); that call also updates eventCount and dbSize.
                if (!skipped.isEmpty()) {
                    deleteIdsSync(skipped);
                }
                if (!keys.isEmpty()) {
                    boolean persistent = false;
                    // persistent is set only when the scan read every queried row and fewer than
                    // 300 were returned. With 120 valid rows the cursor ends after the last one
                    // and count is 120, so it is true. Breaking at 5 MB leaves the cursor before
                    // the end, so it is false; exactly 300 valid rows also give false.
                    if (cursor.isAfterLast()) {
                        if (count != 300) {
                            OneTrackUtil.logDebug(TAG, "cursor isAfterLast");
                            persistent = true;
                        } else {
                            OneTrackUtil.logDebug(TAG, "Reached max query limit");
                        }
                    }
                    MessageBatch msgBatch = new MessageBatch();
                    msgBatch.messages = (ArrayList) messages;
                    msgBatch.ids = keys;
                    msgBatch.persistent = persistent;
                    return msgBatch;
                }
                // Null when no row gave a usable record, which includes an empty table.
                return null;
            } catch (SQLiteBlobTooBigException e2) {
                OneTrackUtil.logErrorWithThrowable(TAG, "Blob too big in restoreEvents", e2);
                try {
                    dbHelper.getWritableDatabase().delete(TABLE_EVENTS, null, null);
                    OneTrackUtil.logDebug(TAG, "delete table " + TABLE_EVENTS);
                    return null;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (Exception e3) {
                OneTrackUtil.logErrorWithThrowable(TAG, "restoreEvents error", e3);
                return null;
            } finally {
                // The cursor is closed on every path, including the early returns.
                OneTrackUtil.closeCursor(cursor);
            }
            return null;
        }
    }

    /**
     * 同步盘点是否超过指定大小
     */
    public static void checkDatabaseSize() {
        // -1 means no check is needed. With a 10 MB base, dbSize at 45 MB exceeds 40 MB and gets
        // the 2 minute delay, 25 MB gets 5 minutes, and 8 MB cancels any pending check.
        long delay = -1;
        try {
            if (dbSize.get() > baseDbSize + MAX_DB_SIZE) {
                delay = CHECK_OVERSIZE_DELAY;
            } else if (dbSize.get() > baseDbSize) {
                delay = CHECK_BASESIZE_DELAY;
            }
            if (delay != -1) {
                // A pending message is left in place, so repeated calls neither stack messages nor
                // push the check later; the delay used is the one chosen when the message was
                // armed.
                if (!handler.hasMessages(MESSAGE_CHECK_OVERSIZE)) {
                    handler.sendEmptyMessageDelayed(MESSAGE_CHECK_OVERSIZE, delay);
                    OneTrackUtil.logDebug(TAG, "check db size,start MESSAGE_CHECK_OVERSIZE");
                }
            } else {
                if (handler.hasMessages(MESSAGE_CHECK_OVERSIZE)) {
                    handler.removeMessages(MESSAGE_CHECK_OVERSIZE);
                    OneTrackUtil.logDebug(TAG, "check db size,stop MESSAGE_CHECK_OVERSIZE");
                }
            }
        } catch (Exception e) {
            OneTrackUtil.logErrorWithThrowable(TAG, "checkDatabaseSize error", e);
        }
    }

    public static int deleteIdsSync(ArrayList<Long> ids) {
        synchronized (dbHelper) {
            int count = 0;
            // A null or empty list returns 0 without opening the database.
            if (ids == null || ids.size() == 0) {
                return count;
            }
            try {
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                // The capacity guess uses the first id's digit count plus a comma per id, plus
                // room for the clause text. The ids are numbers, so they go into the SQL text
                // without bind arguments.
                StringBuilder sb = new StringBuilder(ids.size() * (Long.toString(ids.get(0)).length() + 1) + 16);
                sb.append("_id").append(" in (")
                        .append(ids.get(0));
                for (int i = 1, size = ids.size(); i < size; i++) {
                    sb.append(",").append(ids.get(i));
                }
                sb.append(")");
                // For example, ids [4, 9, 12] build the where clause _id in (4,9,12).
                int d = db.delete(TABLE_EVENTS, sb.toString(), null);
                OneTrackUtil.logDebug(TAG, "check db size,*** *** deleted events count " + d);
                // After a delete, dbSize is replaced by the real file length rather than lowered
                // by an estimate, and the check is re-evaluated, which may cancel it.
                if (d > 0) {
                    long remains = eventCount.addAndGet(-d);
                    OneTrackUtil.logDebug(TAG, "after delete events success, remains=" + remains);
                    long databaseSize = getDatabaseFileSize();
                    dbSize.set(databaseSize);
                    checkDatabaseSize();
                } else {
                    OneTrackUtil.logDebug(TAG, "check db size,after delete events failed, remains=" + eventCount.get());
                }
                count = d;
            } catch (Exception e) {
                OneTrackUtil.logErrorWithThrowable(TAG, "deleteEventsSync error, e: ", e);
            }
            return count;
        }
    }

    /**
     * Returns 0 when the file is missing or the lookup throws; the error is logged, not raised.
     */
    public static long getDatabaseFileSize() {
        long size = 0;
        try {
            Context context = AppUtil.getSafeContext();
            File dbFile = context.getDatabasePath(dbHelper.getDatabaseName());
            if (dbFile != null && dbFile.exists()) {
                size = dbFile.length();
            }
        } catch (Exception e) {
            TextHelper.logExceptionMessage(e, new StringBuilder("getDatabaseFileSize error: "), TAG);
        }
        return size;
    }

    /**
     * Returns -1 if the count query throws; the constructor stores that value directly in
     * eventCount.
     */
    public static long getTotalEventsNumber() {
        long count = -1;
        try {
            count = DatabaseUtils.queryNumEntries(dbHelper.getReadableDatabase(),
                    TABLE_EVENTS);
        } catch (Exception e) {
            TextHelper.logExceptionMessage(e, new StringBuilder("getTotalEventsNumberSync failed with "), TAG);
        }
        return count;
    }
}
