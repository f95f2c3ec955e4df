/*
 * Provides one shared thread pool for background tasks. It has a fixed size of processor count
 * plus one (9 threads on 8 cores) and an unbounded queue. Because core threads also time out after
 * 10 seconds, idle threads exit.
 */
package app.log;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public abstract class ExecutorUtil {
    public static final ThreadPoolExecutor executor = new ThreadPoolExecutor(Runtime.getRuntime().availableProcessors() + 1, Runtime.getRuntime().availableProcessors() + 1, 10L, TimeUnit.SECONDS, new LinkedBlockingQueue(), new NamedThreadFactory(0));

    static {
        executor.allowCoreThreadTimeOut(true);
    }

    /**
     * Any Throwable from submitting the task, such as a rejection, is logged and swallowed, so
     * callers never see it.
     */
    public static void execute(Runnable runnable) {
        try {
            executor.execute(runnable);
        } catch (Throwable e) {
            OneTrackUtil.logErrorWithThrowable("ExecutorUtil", "execute error", e);
        }
    }
}
