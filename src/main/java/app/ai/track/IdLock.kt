/*
 * Wraps a ReentrantLock tagged with an id, logging instead of throwing when locking or unlocking
 * fails, such as an unlock by a thread that does not hold it.
 */
package app.ai.track

import com.xiaomi.taiyi.sdk.base.utils.SdkLog

import java.util.concurrent.locks.ReentrantLock

class IdLock(val owner : Any?,val id : String) {
    val lock = ReentrantLock()

    fun lock() {
        try {
            lock.lock()
        } catch (e: Exception) {
            SdkLog.e("IDLock", "lock ${id} err. ${e.message}")
        }
    }

    fun unlock() {
        try {
            lock.unlock()
        } catch (e: Exception) {
            SdkLog.e("IDLock", "unlock ${id} err. ${e.message}")
        }
    }

}
