/*
 * Runs database work on one lazily started background thread named onetrack_db, so tasks execute
 * one at a time in the order they were posted. post and postDelayed call ensureHandler first, and
 * a Throwable from starting or posting is logged and that task is dropped.
 */
package app.ai.callback;

import android.os.Handler;
import android.os.HandlerThread;

import app.log.OneTrackUtil;

public abstract class DbExecutor {
    public static volatile Handler handler;

    /**
     * Double-checked locking on the class, with the volatile field, means concurrent first calls
     * start a single thread.
     */
    public static void ensureHandler() {
        if (handler == null) {
            synchronized (DbExecutor.class) {
                if (handler == null) {
                    HandlerThread ht = new HandlerThread("onetrack_db"); // 单线程串行
                    ht.start();
                    handler = new Handler(ht.getLooper());
                }
            }
        }
    }
    public static void post(Runnable task) {
        try {
            ensureHandler();
            handler.post(task);
        } catch (Throwable t) {
            OneTrackUtil.logError("DbExecutor", t.getMessage());
        }
    }

    public static void postDelayed(Runnable task, long delayMillis) {
        try {
            ensureHandler();
            handler.postDelayed(task, delayMillis);
        } catch (Throwable t) {
            OneTrackUtil.logError("DbExecutor", t.getMessage());
        }
    }
}
