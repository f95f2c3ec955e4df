/*
 * Provides a shared executor: getInstance lazily builds one kind-0 TaskExecutor that wraps a
 * kind-1 TaskExecutor, and the kind-1 object runs tasks on its fixed pool. execute2 and
 * isMainThread on a kind-0 object forward to whatever TaskExecutor is in delegate, which
 * setDelegate can swap. serialExecutor separately posts each runnable to a Handler on the main
 * looper, so those tasks run on the main thread.
 */
package app.concurrent;

import android.os.Looper;


import app.log.NamedThreadFactory;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TaskExecutor {
  /**
   * Volatile so the double-checked lock in getInstance publishes a fully constructed object to
   * threads that skip the lock.
   */
  public static volatile TaskExecutor instance;
  public final int kind;
  public final Object executor;
  public Object delegate;
  public static final java.util.concurrent.Executor serialExecutor;

  static {
      serialExecutor = new android.os.Handler(Looper.getMainLooper())::post;
  }

    // kind 1 runs tasks on a 4-thread pool; kind 0 forwards to a kind-1 executor.
    public TaskExecutor(int kind) {
        this.kind = kind;
        switch (this.kind) {
            case 1:
                delegate = new Object();
                executor = Executors.newFixedThreadPool(4, new NamedThreadFactory(1));
                break;
            default:
                delegate = executor = new TaskExecutor(1);
                break;
        }
    }

    public static TaskExecutor getInstance() {
        if (instance != null) {
            return instance;
        }
        synchronized (TaskExecutor.class) {
            if (instance == null) {
                instance = new TaskExecutor(0);
            }
        }
        return instance;
    }

    public final void execute2(Runnable r) {
        switch (this.kind) {
            case 0:
                Runnable r0 = r;
                ((TaskExecutor)this.delegate).execute2(r0);
                return;
            default:
                ((ExecutorService)this.executor).execute(r);
                return;
        }
    }

    public boolean isMainThread() {
        switch (this.kind) {
            case 0:
                return ((TaskExecutor)this.delegate).isMainThread();
            default:
                return Looper.getMainLooper().getThread() == Thread.currentThread();
        }
    }

    public void setDelegate(TaskExecutor e) {
        // On a kind-0 object, null restores the inner kind-1 executor built in the constructor, so
        // forwarding keeps a target.
        this.delegate = e != null ? e : (TaskExecutor)this.executor;
    }
}
