package androidx.appcompat.app

import app.ai.task.TaskRunnable
import java.util.ArrayDeque
import java.util.concurrent.Executor

/** Runs the tasks given to it one after another on [executor]; [scheduleNext] starts the next queued one. */
class SerialExecutor(private val executor: Executor) : Executor {
    private val tasks = ArrayDeque<Runnable>()
    private var active: Runnable? = null

    @Synchronized
    override fun execute(command: Runnable) {
        // TaskRunnable kind 5 runs the command, then calls scheduleNext() to go on with the queue.
        tasks.offer(TaskRunnable(5, this, command))
        if (active == null) {
            scheduleNext()
        }
    }

    @Synchronized
    fun scheduleNext() {
        active = tasks.poll()
        active?.let { executor.execute(it) }
    }
}
