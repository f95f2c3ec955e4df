/*
 * Thread and CPU helpers; threadIdLazy fixes the id of whichever thread first reads it, while
 * getThreadId reads the current thread on each call.
 */
package app.ai.track

import android.os.Looper

object ThreadUtil {
    val cpuCountLazy = lazy { Runtime.getRuntime().availableProcessors() }
    val threadIdLazy = lazy { Thread.currentThread().id }
    val mainLooperLazy = lazy { Looper.getMainLooper() }

    val cpuCount: Int by cpuCountLazy
    fun getThreadId(): Long = Thread.currentThread().id
    val isMainThread: Boolean
        get() {
            return Looper.getMainLooper().thread == Thread.currentThread()
        }
}
