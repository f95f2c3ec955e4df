package androidx.lifecycle

import java.util.ArrayDeque
import java.util.Queue

/** Runnables queued for the main thread; [a] runs those queued so far, in order. */
class g {
    @JvmField
    val d: Queue<Runnable> = ArrayDeque()

    fun a() {
        while (true) {
            val next = d.poll() ?: break
            next.run()
        }
    }
}
