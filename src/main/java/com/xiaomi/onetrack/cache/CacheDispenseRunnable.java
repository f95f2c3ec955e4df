/*
 * Replays persisted track calls on live tracker instances in batches, pacing them by queue memory.
 * Each pass reads the combined main-queue and cache memory and pulls one batch from the
 * CacheRunnableManager singleton. It replays each record on the eventCache of the first cacheTasks
 * holder whose eventStore matches the record's config, sleeps after each replayed record, then
 * deletes the batch's ids. Passes repeat until memory passes 10 MiB, no batch comes back, deletion
 * fails, the thread is interrupted, or a batch is flagged persistent.
 */
package com.xiaomi.onetrack.cache;

import app.ai.callback.MessageBatch;
import app.log.OneTrackUtil;
import app.model.AppInfo;
import app.runtime.BaseOneTrackImp;
import app.runtime.TrackEventTask;
import app.runtime.TrackTask;

import java.util.ArrayList;

public final class CacheDispenseRunnable implements Runnable {

    public final TrackThreadManager manager;

    public CacheDispenseRunnable(TrackThreadManager manager) {
        this.manager = manager;
    }

    @Override
    public final void run() {
        try {
            dispenseCache();
        } finally {
            // Cleared in finally so the flag is reset even when dispenseCache throws.
            TrackThreadManager.dispensing = false;
        }
    }

    public final void dispenseCache() {
        try {
            while (true) {
                // 检查总内存使用量
                long totalUsedMem = TrackThreadManager.mainQueueUsedMem.get() + TrackThreadManager.cacheUsedMem.get();

                // 如果总内存使用超过10MB，直接返回
                if (totalUsedMem > 10 * 1024 * 1024) {
                    OneTrackUtil.logDebug("TrackThreadManager", "queue memory exceeds 10M, stop dispenseCacheRunnable");
                    return;
                }

                CacheRunnableManager cacheManager = CacheRunnableManager.getInstance();
                // Records are only read here; their rows are deleted after the whole batch has
                // been replayed.
                MessageBatch batch = cacheManager.restoreEvents();
                if (batch == null) {
                    OneTrackUtil.logDebug("TrackThreadManager", "cacheRunnableRecords is null, return");
                    return;
                }

                // 根据内存动态计算延迟时间
                long delayTime;
                // Example: 3 MiB used fails the first range and matches 2–5 MiB, giving 50 ms.
                // Exactly 5 MiB also gives 50 ms, and exactly 2 MiB falls through to 20 ms.
                if (totalUsedMem > 5 * 1024 * 1024 && totalUsedMem <= 10 * 1024 * 1024) {
                    delayTime = 100; // 5-10MB: 100ms
                } else if (totalUsedMem > 2 * 1024 * 1024 && totalUsedMem <= 5 * 1024 * 1024) {
                    delayTime = 50; // 2-5MB: 50ms
                } else {
                    delayTime = 20; // 0-2MB: 20ms
                }

                // 逐条处理事件
                for (EventRecord record : (ArrayList<EventRecord>) (ArrayList) batch.messages) {
                    BaseOneTrackImp oneTrackImp = null;
                    // The first holder whose eventStore matches wins; later matching holders are
                    // ignored.
                    for (TaskHolder taskHolder : manager.cacheTasks) {
                        if (AppInfo.matchesAppId(taskHolder.eventStore, record.config)) {
                            oneTrackImp = taskHolder.eventCache;
                            break;
                        }
                    }

                    // 执行获取的 oneTrackImp 对应的事件方法
                    if (oneTrackImp != null) {
                        // TRACK and TRACK_PLUGIN_EVENT go through executeTrackTask, and the other
                        // types call oneTrackImp directly on this thread. Only the page-auto and
                        // save-page-end cases catch their own throwables, so a failure there skips
                        // just that record.
                        switch (record.methodType) {
                            case TRACK:
                                TrackThreadManager.executeTrackTask(new TrackTask(oneTrackImp, record.eventName, record.dataMap));
                                break;
                            case TRACK_PLUGIN_EVENT:
                                TrackThreadManager.executeTrackTask(new TrackEventTask(oneTrackImp, record.pluginId, record.eventName, record.dataMap));
                                break;
                            case TRACK_EVENT_FROM_H5:
                                oneTrackImp.trackEventFromH5(record.data);
                                break;
                            case TRACK_EVENT_FOR_PREVENT_OOM:
                                oneTrackImp.trackEventForPreventOom(record.eventName, record.data);
                                break;
                            case TRACK_PAGE_START_AUTO:
                                try {
                                    // A wrong type in the map, or a null Boolean being unboxed,
                                    // throws here and is logged without stopping the batch.
                                    oneTrackImp.trackPageStartAuto((String) record.dataMap.get("pageClassName"), (Boolean) record.dataMap.get("isAppStart"));
                                } catch (Throwable e) {
                                    OneTrackUtil.logError("TrackThreadManager", "dispenseCacheRunnable trackPageStartAuto throwable" + e.getMessage());
                                }

                                break;
                            case TRACK_PAGE_END_AUTO:
                                try {
                                    oneTrackImp.trackPageEndAuto((Boolean) record.dataMap.get("isAppEnd"));
                                } catch (Throwable e) {
                                    OneTrackUtil.logError("TrackThreadManager", "dispenseCacheRunnable trackPageEndAuto throwable" + e.getMessage());
                                }

                                break;
                            case SAVE_PAGE_END_DATA:
                                try {
                                    String pageClassName = (String) record.dataMap.get("pageClassName");
                                    // Duration stays 0 when the key is missing or not a Number;
                                    // any Number is narrowed with longValue.
                                    long duration = 0;
                                    Object durationObj = record.dataMap.get("duration");
                                    if (durationObj instanceof Number) {
                                        duration = ((Number) durationObj).longValue();
                                    }
                                    oneTrackImp.savePageEndData(pageClassName, duration);
                                } catch (Throwable e) {
                                    OneTrackUtil.logError("TrackThreadManager", "dispenseCacheRunnable savePageEndData throwable" + e.getMessage());
                                }
                                break;
                        }
                    } else {
                        OneTrackUtil.logDebug("TrackThreadManager", "oneTrackImp no match,continue");
                        // Unmatched records skip the delay but are still deleted with the batch.
                        continue;
                    }

                    // 在每条事件分发后等待一段时间
                    try {
                        Thread.sleep(delayTime);
                    } catch (InterruptedException e) {
                        OneTrackUtil.logDebugWithThrowable("TrackThreadManager", "延迟分发被中断", e);
                        // Restores the interrupt flag and returns before deleteIdsSync, so this
                        // batch's rows stay stored.
                        Thread.currentThread().interrupt();
                        return;
                    }
                }

                // 删除数据库记录
                if (CacheRunnableManager.getInstance().deleteIdsSync(batch.ids) == 0) {
                    OneTrackUtil.logErrorWithThrowable("TrackThreadManager", "delete DB failed!", new Throwable());
                    return;
                }

                // 检查是否还有更多记录
                if (batch.persistent) {
                    OneTrackUtil.logDebug("TrackThreadManager", "No more records for cacheRunnable");
                    break;
                }
            }
        } catch (Exception e) {
            // Any exception ends the dispense, and the finally block in run still clears the
            // dispensing flag.
            OneTrackUtil.logDebug("TrackThreadManager", "startDispense Exception e:" + e.getMessage());
        }
    }


}
