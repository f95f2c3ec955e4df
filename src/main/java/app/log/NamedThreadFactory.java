/*
 * Creates numbered threads for executors. Kind 0 names them onetrack_executor_thread_1, _2 and so
 * on, as ExecutorUtil uses it. Every other kind names them arch_disk_io_N, and kind 1 starts
 * counting at 0 instead of 1. The atomic counter gives concurrent callers distinct numbers.
 */
package app.log;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public final class NamedThreadFactory implements ThreadFactory {
    public final int kind;
    public final AtomicInteger mCounter;

    public NamedThreadFactory(int n) {
        this.kind = n;
        switch (this.kind) {
            case 1: {
                this.mCounter = new AtomicInteger(0);
                break;
            }
            default: {
                this.mCounter = new AtomicInteger(1);
                break;
            }
        }
    }

    @Override
    public final Thread newThread(Runnable runnable) {
        switch (this.kind) {
            case 0: {
                return new Thread(runnable, "onetrack_executor_thread_" + this.mCounter.getAndIncrement());
            }
        }
        Thread t = new Thread(runnable);
        t.setName("arch_disk_io_" + this.mCounter.getAndIncrement());
        return t;
    }
}
