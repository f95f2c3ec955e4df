package monitor;

import java.util.concurrent.ThreadPoolExecutor;

/**
 * Holds the single-thread pool that writes profiler monitor records; DaemonTask creates it on
 * first use.
 */
public abstract class ProfilerMonitorExecutor {
    public static volatile ThreadPoolExecutor executor;
}
