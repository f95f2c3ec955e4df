/*
 * Runs one maintenance or startup job per instance, chosen by taskType in run(). The jobs cover
 * config flags, upload channel state, moving batches from the pub-sub store into the event store,
 * age-based cleanup and size-based trimming of three SQLite tables, and EmojiCompat loading. The
 * age cleanups (cases 3, 5 and 9) post this same object to DbExecutor again after 24 hours, so
 * they repeat daily. The size trims (4, 6 and default) run once per post. Database work holds the
 * matching dbHelper as a lock, and the shared counters eventCount and dbSize are updated after
 * each delete.
 */
package app.runtime;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Trace;
import android.util.Log;

import app.ai.callback.ConfigLoader;
import app.ai.callback.DbExecutor;
import app.ai.callback.EventManager;
import app.ai.callback.FeatureGate;
import app.ai.callback.MessageBatch;
import app.ai.callback.PubSubManager;
import app.ai.callback.UploadExecutor;
import app.channel.ChannelSender;
import app.config.EventDbState;
import app.context.AppUtil;
import app.log.OneTrackUtil;
import app.log.SwitchConfig;

import com.xiaomi.onetrack.cache.CacheRunnableManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.atomic.AtomicLong;

public final class MaintenanceTask implements Runnable {
    /**
     * Fixes the job for the instance's whole life: 0–9 have their own cases and any other value
     * runs the cache-event size trim. A repost reruns the same case.
     */
    public final int taskType;

    public MaintenanceTask(int taskType) {
        this.taskType = taskType;
    }

    /**
     * The context is not used; this always selects case 7, the config-load-and-initialize path.
     */
    public MaintenanceTask(Context context) {
        this.taskType = 7;
    }

    /**
     * Deletes otps_events rows older than the cutoff when the pub-sub database is large, keeps
     * eventCount and dbSize in step, and then reposts itself for the next day whether or not
     * anything was deleted.
     */
    private void removeObsoleteMessages() {
        // 1048576 * 10 is 10,485,760 bytes. Cleanup runs only when dbHelper is non-null and dbSize
        // is strictly above that, so a size of exactly 10,485,760 is skipped.
        if (!(PubSubManager.dbHelper == null || PubSubManager.dbSize.get() <= 1048576 * 10)) {
            // Holding the helper as a lock orders this cleanup against countPubSubEvents and the
            // case 6 trim, which lock the same object.
            synchronized (PubSubManager.dbHelper) {
                Cursor cursor = null;
                try {
                    SQLiteDatabase db = PubSubManager.dbHelper.getWritableDatabase();
                    String[] param = new String[1];
                    // Cutoff: midnight seven days ago
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(System.currentTimeMillis());
                    // Field 6 is DAY_OF_YEAR. The default lenient Calendar rolls negative days
                    // into the previous year, so day 3 minus 7 lands in late December.
                    calendar.set(6, calendar.get(6) - 7);
                    // Fields 11, 12 and 13 zero the hour, minute and second. MILLISECOND keeps the
                    // current value.
                    calendar.set(11, 0);
                    calendar.set(12, 0);
                    calendar.set(13, 0);
                    param[0] = Long.toString(calendar.getTimeInMillis());
                    // Groups the old rows by appid and yields one row per app with its count. An
                    // empty cursor means there is nothing older than the cutoff.
                    cursor = db.query("otps_events", new String[]{"appid", "count(*) as count"}, "timestamp < ? ", param, "appid", null, null);
                    if (cursor.getCount() != 0) {
                        while (cursor.moveToNext()) {
                            String pkgName = cursor.getString(cursor.getColumnIndex("appid"));
                            int deleted = cursor.getInt(cursor.getColumnIndex("count"));
                            OneTrackUtil.logDebug("PubSubEventManager", "removeObsoleteMessages: appId=" + pkgName + ", count=" + deleted);
                            androidx.databinding.f_2.g(deleted, pkgName, "", "do", "");
                        }
                        // Reuses param, so the delete uses the same cutoff the per-app counts were
                        // taken for.
                        int deletedCount = db.delete("otps_events", "timestamp < ? ", param);
                        OneTrackUtil.logDebug("PubSubEventManager", "*** deleted obsolete item count=" + deletedCount);
                        if (deletedCount > 0) {
                            // The counter is decreased rather than recounted. For example, 5,000
                            // tracked minus 1,200 deleted gives 3,800.
                            OneTrackUtil.logDebug("PubSubEventManager", "*** delete obsolete record success, remains=" + PubSubManager.eventCount.addAndGet(-deletedCount));
                            // dbSize is overwritten with the value computeTotalEvents returns, and
                            // refreshDbSize then runs with that new value.
                            long size = PubSubManager.computeTotalEvents();
                            PubSubManager.dbSize.set(size);
                            PubSubManager.refreshDbSize();
                        } else {
                            OneTrackUtil.logDebug("PubSubEventManager", "*** delete obsolete record failed, remains=" + PubSubManager.eventCount.get());
                        }
                    } else {
                        OneTrackUtil.logDebug("PubSubEventManager", "no obsolete record, remains=" + PubSubManager.eventCount.get());
                    }
                    // Runs after both the delete and the no-old-rows paths, so the empty state
                    // follows eventCount. It is skipped only when an exception was thrown earlier
                    // in the try.
                    PubSubManager.updateEmptyState(PubSubManager.eventCount.get() == 0);
                } catch (Exception e) {
                    // Failures are only logged. The finally closes the cursor and the repost below
                    // still happens.
                    OneTrackUtil.logWarn("PubSubEventManager", "remove obsolete messages failed with " + e);
                } finally {
                    OneTrackUtil.closeCursor(cursor);
                }
            }
        } else {
            OneTrackUtil.logDebug("PubSubEventManager", "dbFileSize:" + PubSubManager.dbSize + ",<10M or DBHelper is null" + PubSubManager.dbHelper + ", return removeObsolete");
        }
        // 86,400,000 ms is 24 hours. This runs on every path, including the skipped one, so the
        // check keeps repeating.
        DbExecutor.postDelayed(this, 86400000L);
    }

    /**
     * Same age-based cleanup for the cache events table (CacheRunnableManager). It is gated on its
     * eventCount being above zero, not on dbSize, and reports no per-app counts.
     */
    private void removeObsoleteEvents() {
        OneTrackUtil.logDebug("CacheRunnableManager", "removeObsoleteEvent start");
        if (CacheRunnableManager.dbHelper != null && CacheRunnableManager.eventCount.get() > 0L) {
            synchronized (CacheRunnableManager.dbHelper) {
                Cursor cursor = null;
                try {
                    SQLiteDatabase db = CacheRunnableManager.dbHelper.getWritableDatabase();
                    String[] whereArgs = {Long.toString(OneTrackUtil.getMidnightSevenDaysAgo())};
                    // All columns are fetched only to test whether any row is older than the
                    // cutoff. The delete below uses the same whereArgs.
                    cursor = db.query("events", null, "timestamp < ? ", whereArgs, null, null, "timestamp ASC");
                    if (cursor.getCount() != 0) {
                        int deletedCount = db.delete("events", "timestamp < ? ", whereArgs);
                        if (deletedCount > 0) {
                            OneTrackUtil.logDebug("CacheRunnableManager", "*** delete obsolete record success, remains=" + CacheRunnableManager.eventCount.addAndGet(-deletedCount));
                            // dbSize is reset from the file size before checkDatabaseSize runs.
                            long size = CacheRunnableManager.getDatabaseFileSize();
                            CacheRunnableManager.dbSize.set(size);
                            CacheRunnableManager.checkDatabaseSize();
                        } else {
                            OneTrackUtil.logDebug("CacheRunnableManager", "*** delete obsolete record failed, remains=" + CacheRunnableManager.eventCount.get());
                        }
                    } else {
                        OneTrackUtil.logDebug("CacheRunnableManager", "no obsolete record, remains=" + CacheRunnableManager.eventCount.get());
                    }
                } catch (Exception e) {
                    OneTrackUtil.logError("CacheRunnableManager", "remove obsolete events failed with " + e);
                } finally {
                    OneTrackUtil.closeCursor(cursor);
                }
            }
        } else {
            OneTrackUtil.logDebug("CacheRunnableManager", "dbFileSize:" + CacheRunnableManager.dbSize + ",<10M or DBHelper is null" + CacheRunnableManager.dbHelper + ", return removeObsolete");
        }
        // Reposts for the next day on every path, as the pub-sub cleanup does.
        DbExecutor.postDelayed(this, 86400000L);
    }

    /**
     * Row count of otps_events, read under the PubSubManager.dbHelper lock; 0 if the query fails.
     */
    private static long countPubSubEvents() {
        synchronized (PubSubManager.dbHelper) {
            try {
                // queryNumEntries runs a COUNT(*) over the whole table.
                return DatabaseUtils.queryNumEntries(PubSubManager.dbHelper.getReadableDatabase(), "otps_events");
            } catch (Exception e) {
                OneTrackUtil.logWarn("PubSubEventManager", "count events failed with " + e);
                return 0;
            }
        }
    }

    @Override
    public final void run() {
        // Each case returns on its own, so exactly one job runs per call.
        switch (this.taskType) {
            case 0: {
                SwitchConfig switchConfig = SwitchConfig.getInstance();
                // Case 7 and ReportDispatchTask set this same flag back to false.
                switchConfig.addConfig = true;
                return;
            }
            case 1:
                // Both channels 0 and 1 are switched on only while the gate is enabled. Otherwise
                // the task does nothing.
                if (FeatureGate.isEnabled()) {
                    ChannelSender channelSender = UploadExecutor.workerQueue;
                    channelSender.setChannelState(0, true);
                    channelSender.setChannelState(1, true);
                    return;
                }
                return;
            case 2:
                try {
                    // Caps one run at 100 batches, or 1000 when debugMode is set. debugMode is
                    // read again on each pass.
                    int maxCount = 100;
                    boolean needLoop = true;
                    int loopCount = 0;
                    while (needLoop) {
                        if (OneTrackUtil.debugMode) {
                            maxCount = 1000;
                        }
                        // The cap is checked before polling, so at most maxCount batches are moved
                        // in one run.
                        if (loopCount >= maxCount) {
                            return;
                        }
                        MessageBatch messageBatch = PubSubManager.getInstance().pollMessageBatch();
                        // A null or empty batch ends the run; nothing is rescheduled.
                        if (messageBatch == null || messageBatch.messages.size() == 0) {
                            OneTrackUtil.logDebug("TransformChannelManager", "PSToOT,need transform data is null");
                            return;
                        }
                        // Rows leave the pub-sub table only after the event store accepted the
                        // batch. A failed save keeps them there, and the loop goes on to the next
                        // poll.
                        boolean success = EventManager.getInstance().saveBatch(messageBatch);
                        OneTrackUtil.logDebug("TransformChannelManager", "addTransformDataToDB success:" + success);
                        if (success) {
                            int deleted = PubSubManager.getInstance().deleteEventsById(messageBatch.ids);
                            // A zero delete count is only logged, and the loop continues.
                            if (deleted == 0) {
                                OneTrackUtil.logDebug("TransformChannelManager", "删除数据不成功，deleted：" + deleted);
                            }
                        }
                        // The persistent flag ends the loop once this batch has been handled.
                        if (messageBatch.persistent) {
                            needLoop = false;
                            OneTrackUtil.logDebug("TransformChannelManager", "No more records ");
                        }
                        loopCount++;
                    }
                    return;
                } catch (Exception e) {
                    // Any exception ends the whole run and is logged at debug level only.
                    OneTrackUtil.logDebug("TransformChannelManager", "pSDBToOTDB e：" + e.getMessage());
                    return;
                }
            case 3: {
                // Same gate, cutoff and per-app counting as removeObsoleteMessages, applied to the
                // EventManager events table.
                if (!(EventManager.dbHelper == null || EventManager.dbSize.get() <= 1048576 * 10)) {
                    synchronized (EventManager.dbHelper) {
                        Cursor cursor = null;
                        try {
                            SQLiteDatabase db = EventManager.dbHelper.getWritableDatabase();
                            String[] param = new String[1];
                            // Cutoff: midnight seven days ago
                            Calendar calendar = Calendar.getInstance();
                            calendar.setTimeInMillis(System.currentTimeMillis());
                            calendar.set(6, calendar.get(6) - 7);
                            calendar.set(11, 0);
                            calendar.set(12, 0);
                            calendar.set(13, 0);
                            param[0] = Long.toString(calendar.getTimeInMillis());
                            cursor = db.query("events", new String[]{"appid", "count(*) as count"}, "timestamp < ? ", param, "appid", null, null);
                            if (cursor.getCount() != 0) {
                                while (cursor.moveToNext()) {
                                    String pkgName = cursor.getString(cursor.getColumnIndex("appid"));
                                    int count = cursor.getInt(cursor.getColumnIndex("count"));
                                    OneTrackUtil.logDebug("EventManager", "removeObsoleteEvents: appId=" + pkgName + ", count=" + count);
                                    androidx.databinding.f_2.g(count, pkgName, "", "do", "");
                                }
                                int deletedCount = db.delete("events", "timestamp < ? ", param);
                                OneTrackUtil.logDebug("EventManager", "*** deleted obsolete item count=" + deletedCount);
                                if (deletedCount > 0) {
                                    OneTrackUtil.logDebug("EventManager", "*** delete obsolete record success, remains=" + EventManager.eventCount.addAndGet(-deletedCount));
                                    long size = EventManager.computeTotalEvents();
                                    EventManager.dbSize.set(size);
                                    EventManager.refreshDbSize();
                                } else {
                                    OneTrackUtil.logDebug("EventManager", "*** delete obsolete record failed, remains=" + EventManager.eventCount.get());
                                }
                            } else {
                                OneTrackUtil.logDebug("EventManager", "no obsolete record, remains=" + EventManager.eventCount.get());
                            }
                            // The empty flag is kept in EventDbState here rather than through the
                            // manager.
                            EventDbState.setEmpty(EventManager.eventCount.get() == 0);
                        } catch (Exception e) {
                            OneTrackUtil.logWarn("EventManager", "remove obsolete events failed with " + e);
                        } finally {
                            OneTrackUtil.closeCursor(cursor);
                        }
                    }
                } else {
                    OneTrackUtil.logDebug("EventManager", "dbFileSize:" + EventManager.dbSize + ",<10M or DBHelper is null" + EventManager.dbHelper + ", return removeObsolete");
                }
                // Reposts this case 3 task for 24 hours later on every path.
                DbExecutor.postDelayed(this, 86400000L);
                return;
            }
            case 4: {
                // EventManager.dbHelper must be non-null. If the file does not exist, length() is
                // 0, which is never above baseDbSize, so no rows are trimmed.
                File dbFile = AppUtil.getSafeContext().getDatabasePath(EventManager.dbHelper.getDatabaseName());
                if (dbFile != null) {
                    long totalSize = dbFile.length();
                    OneTrackUtil.logDebug("EventManager", "removeExceededEvents->DB size is " + totalSize + " bytes");
                    // A zero counter is reloaded from the table so the average size below uses the
                    // real row count. A truly empty table still reads 0 and skips trimming.
                    if (EventManager.eventCount.get() == 0) {
                        EventManager.eventCount.set(EventManager.getInstance().getTotalEventsNumber());
                    }
                    long baseDbSize = EventManager.baseDbSize;
                    if (totalSize > baseDbSize && EventManager.eventCount.get() > 0) {
                        // Removal is capped at 31,457,280 bytes (30 MiB). With a 41,943,040-byte
                        // file and a baseDbSize of 10,485,760, the excess is 31,457,280.
                        long exceededSize = Math.min(totalSize - baseDbSize, 31457280L);
                        long totalEventsNumber = EventManager.eventCount.get();
                        // Continuing the example with 100,000 rows: the average is 419 bytes, so
                        // 31,457,280 / 419 = 75,077 of the oldest rows are selected.
                        long averageEventSize = totalSize / totalEventsNumber;
                        long exceededEventsCount = exceededSize / averageEventSize;
                        OneTrackUtil.logDebug("EventManager", "exceededSize: " + exceededSize + ", averageEventSize: " + averageEventSize + ", exceededEventsCount: " + exceededEventsCount);
                        // This return also skips the refreshDbSize call at the end of the case.
                        if (exceededEventsCount <= 0) {
                            Log.w(OneTrackUtil.buildTag("EventManager"), "exceededEventsCount<=0, return");
                            return;
                        }
                        ArrayList<Long> ids = new ArrayList<>();
                        synchronized (EventManager.dbHelper) {
                            Cursor cursor = null;
                            try {
                                // Orders by timestamp ascending and limits the result to the
                                // computed count, so the oldest rows go first.
                                cursor = EventManager.dbHelper.getWritableDatabase().query("events", new String[]{"_id"}, null, null, null, null, "timestamp ASC", String.valueOf(exceededEventsCount));
                                int index = cursor.getColumnIndex("_id");
                                while (cursor.moveToNext()) {
                                    ids.add(Long.valueOf(cursor.getLong(index)));
                                }
                            } catch (Exception e) {
                                // On failure ids may be partial or empty, and deleteByIds still
                                // runs with what was gathered.
                                OneTrackUtil.logErrorWithThrowable("EventManager", "get exceeded ids error, ", e);
                            } finally {
                                OneTrackUtil.closeCursor(cursor);
                            }
                        }
                        OneTrackUtil.logDebug("EventManager", "id size is " + ids.size());
                        // The delete runs after the lock is released, using the ids gathered under
                        // it.
                        EventManager.getInstance().deleteByIds(ids);
                    }
                    // Runs after a trim and also when the file was under baseDbSize.
                    EventManager.refreshDbSize();
                    return;
                }
                OneTrackUtil.logDebug("EventManager", "dbFile is null!");
                return;
            }
            case 5:
                removeObsoleteMessages();
                return;
            case 6: {
                // Mirrors case 4 for otps_events. PubSubManager.dbHelper must be non-null, and the
                // zero-count reload uses countPubSubEvents.
                File dbFile = AppUtil.getSafeContext().getDatabasePath(PubSubManager.dbHelper.getDatabaseName());
                if (dbFile != null) {
                    long totalSize = dbFile.length();
                    OneTrackUtil.logDebug("PubSubEventManager", "removeExceededEvents->DB size is " + totalSize + " bytes");
                    if (PubSubManager.eventCount.get() == 0) {
                        PubSubManager.eventCount.set(countPubSubEvents());
                    }
                    long baseDbSize = PubSubManager.baseDbSize;
                    if (totalSize > baseDbSize && PubSubManager.eventCount.get() > 0) {
                        long exceededSize = Math.min(totalSize - baseDbSize, 31457280L);
                        long averageEventSize = totalSize / PubSubManager.eventCount.get();
                        long exceededEventsCount = exceededSize / averageEventSize;
                        OneTrackUtil.logDebug("PubSubEventManager", "exceededSize: " + exceededSize + ", averageEventSize: " + averageEventSize + ", exceededEventsCount: " + exceededEventsCount);
                        if (exceededEventsCount <= 0) {
                            Log.w(OneTrackUtil.buildTag("PubSubEventManager"), "exceededEventsCount<=0, return");
                            return;
                        }
                        ArrayList<Long> ids = new ArrayList<>();
                        synchronized (PubSubManager.dbHelper) {
                            Cursor cursor = null;
                            try {
                                cursor = PubSubManager.dbHelper.getWritableDatabase().query("otps_events", new String[]{"_id"}, null, null, null, null, "timestamp ASC", String.valueOf(exceededEventsCount));
                                int index = cursor.getColumnIndex("_id");
                                while (cursor.moveToNext()) {
                                    ids.add(Long.valueOf(cursor.getLong(index)));
                                }
                            } catch (Exception e) {
                                OneTrackUtil.logErrorWithThrowable("PubSubEventManager", "get exceeded ids error, ", e);
                            } finally {
                                OneTrackUtil.closeCursor(cursor);
                            }
                        }
                        OneTrackUtil.logDebug("PubSubEventManager", "id size is " + ids.size());
                        // The returned delete count is ignored here. refreshDbSize below runs
                        // either way.
                        PubSubManager.getInstance().deleteEventsById(ids);
                    }
                    PubSubManager.refreshDbSize();
                    return;
                }
                OneTrackUtil.logDebug("PubSubEventManager", "dbFile is null!");
                return;
            }
            case 7: {
                SwitchConfig switchConfig = SwitchConfig.getInstance();
                switchConfig.addConfig = false;
                // The flag is cleared before the config loads, and EventManager.initialize comes
                // last, after AppFlags has been enabled and applied.
                ConfigLoader.load();
                AppFlags.getInstance().enabled = true;
                AppFlags.getInstance().apply();
                EventManager.initialize();
                return;
            }
            case 8:
                try {
                    // The trace section wraps the load, and the finally closes it even if load
                    // throws.
                    Trace.beginSection("EmojiCompat.EmojiCompatInitializer.run");
                    // Loads only when EmojiCompat has been configured. Otherwise the task just
                    // opens and closes the trace section.
                    if (androidx.emoji2.text.EmojiCompat.isConfigured()) {
                        androidx.emoji2.text.EmojiCompat.get().load();
                    }
                    return;
                } finally {
                    Trace.endSection();
                }
            case 9:
                removeObsoleteEvents();
                return;
            default: {
                // Every taskType outside 0–9 lands here. It does the same trimming as case 4 for
                // the cache events (CacheRunnableManager.dbHelper, which must be non-null). The count
                // is reloaded from the table when eventCount reads zero.
                File dbFile = AppUtil.getSafeContext().getDatabasePath(CacheRunnableManager.dbHelper.getDatabaseName());
                if (dbFile != null) {
                    long totalSize = dbFile.length();
                    Log.d(OneTrackUtil.buildTag("CacheRunnableManager"), "check db size,removeExceededEvents->DB size is " + totalSize + " bytes");
                    AtomicLong eventCount = CacheRunnableManager.eventCount;
                    if (eventCount.get() == 0) {
                        eventCount.set(CacheRunnableManager.getTotalEventsNumber());
                    }
                    long baseDbSize = CacheRunnableManager.baseDbSize;
                    if (totalSize > baseDbSize && eventCount.get() > 0) {
                        long exceededSize = Math.min(totalSize - baseDbSize, 31457280L);
                        long averageEventSize = totalSize / eventCount.get();
                        long exceededEventsCount = exceededSize / averageEventSize;
                        Log.d(OneTrackUtil.buildTag("CacheRunnableManager"), "check db size,exceededSize: " + exceededSize + ", averageEventSize: " + averageEventSize + ", exceededEventsCount: " + exceededEventsCount);
                        if (exceededEventsCount <= 0) {
                            Log.d(OneTrackUtil.buildTag("CacheRunnableManager"), "check db size,exceededEventsCount<=0, return");
                            return;
                        }
                        ArrayList<Long> ids = new ArrayList<>();
                        synchronized (CacheRunnableManager.dbHelper) {
                            Cursor cursor = null;
                            try {
                                cursor = CacheRunnableManager.dbHelper.getWritableDatabase().query("events", new String[]{"_id"}, null, null, null, null, "timestamp ASC", String.valueOf(exceededEventsCount));
                                int index = cursor.getColumnIndex("_id");
                                while (cursor.moveToNext()) {
                                    ids.add(Long.valueOf(cursor.getLong(index)));
                                }
                            } catch (Exception e) {
                                OneTrackUtil.logErrorWithThrowable("CacheRunnableManager", "get exceeded ids error, ", e);
                            } finally {
                                OneTrackUtil.closeCursor(cursor);
                            }
                        }
                        Log.d(OneTrackUtil.buildTag("CacheRunnableManager"), "check db size,id size is " + ids.size());
                        // The oldest cache rows are deleted through deleteIdsSync.
                        // checkDatabaseSize below then runs after a trim and when no trim was
                        // needed.
                        CacheRunnableManager.deleteIdsSync(ids);
                    }
                    CacheRunnableManager.checkDatabaseSize();
                    return;
                }
                Log.e(OneTrackUtil.buildTag("CacheRunnableManager"), "check db size,dbFile is null!");
                return;
            }
        }
    }
}
