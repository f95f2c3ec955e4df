/*
 * Background work item for the single-thread daemon pool returned by
 * TrackThreadManager.getDbExecutor(). A TASK_CACHE_DB task carries an EventRunnable that
 * TrackQueue sent here because queued memory was over its limit. That event is discarded or
 * deduplicated under memory pressure, and otherwise handed to CacheRunnableManager; either way its
 * size is then released from cacheUsedMem. After such a task, scheduleClear may queue a
 * CLEAR_STATUS_AND_DISPENSE task, which resets the dedup and discard counters and asks
 * TrackThreadManager to dispense cached events. Every run ends with checkQueueMemory.
 */
package com.xiaomi.onetrack.cache;

import app.log.OneTrackUtil;
import monitor.ProfilerMonitorExecutor;
import app.log.NamedThreadFactory;
import app.tasks.TaskRunner;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public final class DaemonTask implements Runnable {
    // 守护线程任务类型：处理事件任务、清空去重状态并分发暂存事件
    public final TaskKind taskKind;
    // 待处理的事件任务
    public final EventRunnable trackTask;

    public DaemonTask(TaskKind taskKind, EventRunnable trackTask) {
        this.taskKind = taskKind;
        this.trackTask = trackTask;
    }

    @Override
    public void run() {
        try {
            switch (taskKind) {
                case TASK_CACHE_DB:
                    handleTrackTask();
                    scheduleClear();
                    break;
                case CLEAR_STATUS_AND_DISPENSE:
                    clearDedupCache();
                    break;
            }
        } catch (Exception e) {
            OneTrackUtil.logErrorWithThrowable(TrackThreadManager.TAG, "守护线程任务执行失败：" + taskKind, e);
        } finally {
            // This sits in finally so the cacheUsedMem check follows every run, even when the task
            // body threw.
            checkQueueMemory();
        }
    }

    /**
     * Treats cacheUsedMem as drifted when it is negative, or when the daemon queue is empty yet
     * more than 1 MB is still counted. In that case it logs and resets the counter to 0. For
     * example, 2,097,152 bytes with an empty queue logs 2.00 MB and resets. Any Throwable here is
     * only logged at debug level, so the check cannot break run().
     */
    public void checkQueueMemory() {
        try {
            long used = TrackThreadManager.cacheUsedMem.get();
            boolean isEmpty = TrackThreadManager.getDbExecutor().getQueue().isEmpty();
            if (used < 0 || (isEmpty && used > 1024 * 1024)) {  // 1MB
                String eventName = (trackTask != null) ? trackTask.getRecord().eventName : "无";
                String exceptionMsg = String.format(
                        Locale.US,
                        "守护队列内存统计异常：队列空=%s，当前内存MB=%.2f，关联事件=%s，任务类型=%s",
                        isEmpty,
                        used / (double) (1024 * 1024),
                        eventName,
                        taskKind.name()
                );
                OneTrackUtil.logError(TrackThreadManager.TAG, exceptionMsg);
                TrackThreadManager.cacheUsedMem.set(0);
            }
        } catch (Throwable e) {
            OneTrackUtil.logDebug(TrackThreadManager.TAG, "checkAndAmendQueueUsedMem e:" + e.getMessage());
        }
    }

    /**
     * Adds main-queue and daemon memory to pick the outcome. At 50 MB or more, the event is
     * counted as discarded. At 25 MB or more, or when dbSize is over 30% of MAX_DB_SIZE, it must
     * pass the per-key dedup gate. Otherwise, or after passing, it goes to addEvent. A null
     * trackTask does nothing, not even a memory release.
     */
    public void handleTrackTask() {
        if (trackTask != null) {
            long usedMemory = trackTask.getRecord().estimatedSize;
            String discardCounterKey = trackTask.getRecord().dedupKey;
            long totalUsedMem = TrackThreadManager.mainQueueUsedMem.get()
                    + TrackThreadManager.cacheUsedMem.get();

            try {
                if (totalUsedMem >= TrackThreadManager.MAX_QUEUE_MEM_SIZE_50M) {
                    // 超过50M，直接丢弃
                    reportDiscards();
                    return;
                }
                // 超过25M或暂存占用超过上限的30%时，先做去重检查
                if (totalUsedMem >= 25 * 1024 * 1024
                        || CacheRunnableManager.getInstance().dbSize.get() > CacheRunnableManager.MAX_DB_SIZE * 0.3) {
                    // recordAndCheck returns false once this dedupKey has been seen more than 100
                    // times since the last clear, so the 101st such event is dropped.
                    if (!TrackThreadManager.discardCounter.recordAndCheck(discardCounterKey)) {
                        OneTrackUtil.logDebug(TrackThreadManager.TAG, "守护线程：去重丢弃，事件：" + trackTask.getRecord().eventName + "，key：" + discardCounterKey);
                        reportDiscards();
                        return;
                    }
                }
                if (CacheRunnableManager.getInstance().addEvent(trackTask)) {
                    TrackThreadManager.cacheFlag = Boolean.TRUE;
                }
            } catch (Exception e) {
                OneTrackUtil.logDebug(TrackThreadManager.TAG, "handleTrackTaskDbWrite e：" + e.getMessage());
            } finally {
                // This runs on every path, including both early returns and exceptions. It undoes
                // the addAndGet that TrackQueue.offerWithMemoryCheck made when it handed this task
                // to the daemon pool.
                long remainingMem = TrackThreadManager.cacheUsedMem.addAndGet(-usedMemory);
                OneTrackUtil.logDebug(TrackThreadManager.TAG, String.format(Locale.US, "守护线程释放内存kb: %.2f，剩余内存MB: %.2f",
                        usedMemory / 1024.0, remainingMem / (1024 * 1024.0)));
            }
        }
    }

    /**
     * Global discard total at which the per-key counts are reported and every counter is reset.
     */
    private static final int DISCARD_THRESHOLD = 2000;

    /**
     * Counts one discard under the key reportName_eventName and one in discardTotal. When the
     * total reaches 2000, the per-key counts are copied and sent as a TaskRunner on the lazily
     * created monitor pool, and both counters are reset.
     */
    public void reportDiscards() {
        if (trackTask == null) return;
        String tmpReportName = trackTask.getRecord().config.reportName;
        String eventName = trackTask.getRecord().eventName;
        String counterKey = tmpReportName + "_" + eventName;

        Map<String, AtomicLong> currentMap = TrackThreadManager.discardCounts.get();
        AtomicLong counter = currentMap.computeIfAbsent(counterKey, k -> new AtomicLong(0));

        // 累加counterKey维度次数
        long count = counter.incrementAndGet();
        long total = TrackThreadManager.discardTotal.incrementAndGet();
        OneTrackUtil.logDebug(TrackThreadManager.TAG, "丢弃更新，counterKey：" + counterKey + ",当前次数:" + count + ",当前总数:" + total);
        if (total >= DISCARD_THRESHOLD) {
            OneTrackUtil.logDebug(TrackThreadManager.TAG, "全局丢弃总数达到阈值，开始生成Monitor上报事件");
            Map<String, Long> snapshot = new HashMap<>(currentMap.size());
            for (Map.Entry<String, AtomicLong> entry : currentMap.entrySet()) {
                snapshot.put(entry.getKey(), entry.getValue().get());
            }
            if (snapshot.isEmpty()) {
                OneTrackUtil.logDebug("ProfilerMonitorExecutor", "addExceedDiscardEventInfo is empty, skip it");
            } else {
                TaskRunner reportTask = new TaskRunner(28, snapshot);
                // 懒加载上报线程池
                if (ProfilerMonitorExecutor.executor == null) {
                    synchronized (ProfilerMonitorExecutor.class) {
                        if (ProfilerMonitorExecutor.executor == null) {
                            // One thread, a 100000-slot queue and DiscardPolicy, which silently
                            // drops submissions once the queue is full. allowCoreThreadTimeOut
                            // lets the thread exit after 60 s idle.
                            ProfilerMonitorExecutor.executor = new ThreadPoolExecutor(1, 1, 60L, TimeUnit.SECONDS,
                                    new LinkedBlockingQueue<Runnable>(100000), new NamedThreadFactory(1),
                                    new ThreadPoolExecutor.DiscardPolicy());
                            ProfilerMonitorExecutor.executor.allowCoreThreadTimeOut(true);
                        }
                    }
                }
                if (ProfilerMonitorExecutor.executor != null && !ProfilerMonitorExecutor.executor.isShutdown()) {
                    ProfilerMonitorExecutor.executor.execute(reportTask);
                } else {
                    OneTrackUtil.logWarn("ProfilerMonitorExecutor", "线程池已关闭，无法提交任务");
                }
            }
            // 重置全局计数器
            TrackThreadManager.discardTotal.set(0);
            // 清理所有计数器（需注意并发安全）
            TrackThreadManager.discardCounts.get().clear();
        }
    }

    /**
     * Empties the dedup gate and the per-key discard counts without reporting them, then calls
     * dispenseCache, which may start a CacheDispenseRunnable.
     */
    public static void clearDedupCache() {
        TrackThreadManager.discardCounter.cache.clear();
        Map<String, AtomicLong> currentMap = TrackThreadManager.discardCounts.get();
        currentMap.clear();
        TrackThreadManager.getInstance().dispenseCache();
        OneTrackUtil.logDebug(TrackThreadManager.TAG, "守护线程：去重缓存已清空");
    }

    /**
     * Queues a clear-and-dispense task only when the daemon queue is empty and the main queue
     * holds at most 3 MB. For example, 2 MB with nothing else queued submits one, while 4 MB
     * submits nothing.
     */
    public static void scheduleClear() {
        if (TrackThreadManager.getDbExecutor().getQueue().isEmpty() &&
                TrackThreadManager.mainQueueUsedMem.get() <= 3 * 1024 * 1024) {
            TrackThreadManager.getDbExecutor().submit(
                    new DaemonTask(TaskKind.CLEAR_STATUS_AND_DISPENSE, null)
            );
        }
    }
}
