package androidx.lifecycle

import java.util.ArrayDeque
import java.util.Queue

/** Runnables queued for the main thread; [runAll] runs those queued so far, in order. */
class RunnableQueue {
    @JvmField
    val queue: Queue<Runnable> = ArrayDeque()

    fun runAll() {
        while (true) {
            val next = queue.poll() ?: break
            next.run()
        }
    }
}
