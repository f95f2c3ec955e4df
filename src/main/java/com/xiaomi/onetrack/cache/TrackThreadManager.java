/*
 * Holds the static state shared by the tracking pipeline: the guardExecutor that runs event tasks
 * through a TrackQueue, the lazily created daemon pool, two memory counters, the dedup gate, the
 * discard counters and the dispensing flag. executeTrackTask and executeRunnable rebuild
 * guardExecutor under the class lock when it is missing or shut down, then submit to it.
 * dispenseCache starts a CacheDispenseRunnable on ExecutorUtil when CacheRunnableManager reports
 * cached events, cacheTasks is non-empty and dispensing is not yet set.
 */
package com.xiaomi.onetrack.cache;

import app.log.ExecutorUtil;
import app.log.OneTrackUtil;
import app.log.NamedThreadFactory;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

public final class TrackThreadManager {
    static final String TAG = "TrackThreadManager";
    public static volatile TrackThreadManager instance;

    /**
     * Set before CacheDispenseRunnable is queued, so further dispenseCache calls return early while it is
     * true.
     */
    public static volatile boolean dispensing = false; // 分发标识位


    public final CopyOnWriteArrayList<TaskHolder> cacheTasks = new CopyOnWriteArrayList<>(); // 暂存事件队列
    /**
     * Estimated bytes of EventRunnables held in guardExecutor's TrackQueue, kept up to date by
     * TrackQueue.
     */
    public static final AtomicLong mainQueueUsedMem = new AtomicLong(0);
    /**
     * Estimated bytes of events handed to the daemon pool that DaemonTask.handleTrackTask has not
     * yet processed.
     */
    public static final AtomicLong cacheUsedMem = new AtomicLong(0);
    public static volatile ThreadPoolExecutor guardExecutor;   // track线程池
    public static final DiscardCounter discardCounter = new DiscardCounter();
    /**
     * 丢弃事件的计数器
     * Key: tempReportName_eventName
     * Value: 累计丢弃次数
     */
    public static final AtomicReference<Map<String, AtomicLong>> discardCounts = new AtomicReference<>(new LinkedHashMap<>());

    /**
     * 全局累计丢弃总数
     */
    public final static AtomicLong discardTotal = new AtomicLong(0);
    public volatile static Boolean cacheFlag;     // 数据落库标识

    /**
     * Combined main-plus-daemon usage above this value routes new events to the daemon pool
     * instead of TrackQueue.
     */
    static final int MAX_QUEUE_MEM_SIZE = 20 * 1024 * 1024; // 20M
    /**
     * At or above this combined usage, DaemonTask drops the event and counts it as discarded.
     */
    static final int MAX_QUEUE_MEM_SIZE_50M = 50 * 1024 * 1024; // 50M
    /**
     * Item bound for both TrackQueue's inner queue and the daemon pool's queue.
     */
    static final int MAX_QUEUE_ITEM_COUNT = 1000000;
    public static volatile ThreadPoolExecutor dbExecutor; // 守护线程池

    /**
     * Double-checked creation on the volatile field: one thread, a 1,000,000-slot queue,
     * RejectPolicy(1) to log drops, and core timeout so the thread exits after 60 s idle.
     */
    public static ThreadPoolExecutor getDbExecutor() {
        if (dbExecutor == null) {
            synchronized (TrackThreadManager.class) {
                if (dbExecutor == null) {
                    dbExecutor = new ThreadPoolExecutor(
                            1, 1, 60L, TimeUnit.SECONDS,
                            new LinkedBlockingQueue<Runnable>(MAX_QUEUE_ITEM_COUNT), // 100W有界
                            new NamedThreadFactory(3),
                            new RejectPolicy(1)); // 守护线程池拒绝策略
                    dbExecutor.allowCoreThreadTimeOut(true);
                }
            }
        }
        return dbExecutor;
    }

    /**
     * Each construction creates the static guardExecutor unless a live one already exists.
     */
    public TrackThreadManager() {
        synchronized (TrackThreadManager.class) {
            if (guardExecutor == null || guardExecutor.isShutdown() || guardExecutor.isTerminated()) {
                initGuardExecutor();
            }
        }
    }

    /**
     * Not synchronized itself; the constructor, executeTrackTask and executeRunnable call it while
     * holding the TrackThreadManager.class lock. TrackQueue as work queue makes queued tasks pass
     * through its memory accounting.
     */
    public static void initGuardExecutor() {
        guardExecutor = new ThreadPoolExecutor(    // guardExecutor为track变量，重新初始化
                1, 1, 0L,
                TimeUnit.MILLISECONDS,
                new TrackQueue(),
                new NamedThreadFactory(2),
                new RejectPolicy(0)
        );
    }

    public void dispenseCache() {
        // track事件暂存队列非空才消费
        if (!(CacheRunnableManager.getInstance().eventCount.get() > 0L)) {
            return;
        }
        // The dispensing flag is tested and set under the class lock, so only one of several
        // concurrent callers goes on to start the runnable.
        synchronized (TrackThreadManager.class) {
            if (cacheTasks.isEmpty() || TrackThreadManager.dispensing) return;
            // 触发事件才分发
            TrackThreadManager.dispensing = true;
        }
        OneTrackUtil.logDebug(TAG, "dispenseCacheRunnable start");
        ExecutorUtil.execute(new CacheDispenseRunnable(this));
    }

    public static TrackThreadManager getInstance() {
        if (instance == null) {
            synchronized (TrackThreadManager.class) {
                if (instance == null) {
                    instance = new TrackThreadManager();
                }
            }
        }
        return instance;
    }

    /**
     * 统一收敛TrackThreadManager中提交可运行任务
     */
    public static void executeTrackTask(EventRunnable eventRunnable) {
        synchronized (TrackThreadManager.class) {
            if (guardExecutor == null || guardExecutor.isShutdown() || guardExecutor.isTerminated()) {
                OneTrackUtil.logDebug(TAG, "线程池已关闭，重新初始化后提交任务");
                initGuardExecutor();
            }
        }
        // Submits outside the lock, after making sure a live executor exists.
        guardExecutor.execute(eventRunnable);
    }

    public static void executeRunnable(Runnable runnable) {
        synchronized (TrackThreadManager.class) {
            if (guardExecutor == null || guardExecutor.isShutdown() || guardExecutor.isTerminated()) {
                OneTrackUtil.logDebug(TAG, "线程池已关闭，重新初始化后提交任务");
                initGuardExecutor();
            }
        }
        guardExecutor.execute(runnable);
    }
}
