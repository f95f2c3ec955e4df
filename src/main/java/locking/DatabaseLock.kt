package locking

import java.io.File
import java.io.FileOutputStream
import java.nio.channels.FileChannel
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.locks.ReentrantLock

/**
 * Exclusive access to one database file: [lock] serialises the threads of this process (one lock
 * per file name), [processLock] the processes, through a lock on "<file>.lck". It is null for an
 * in-memory database or when file locking is off.
 */
class DatabaseLock(filename: String, useFileLock: Boolean) {
    val lock: ReentrantLock = locks.getOrPut(filename) { ReentrantLock() }
    val processLock: ProcessLock? = if (useFileLock) ProcessLock(filename) else null

    class ProcessLock(private val filename: String) {
        /** Open while the lock is held; closing it releases the lock. */
        var channel: FileChannel? = null

        fun lock() {
            val lockFile = File("$filename.lck")
            lockFile.parentFile?.mkdirs()
            val opened = FileOutputStream(lockFile).channel
            opened.lock()
            channel = opened
        }
    }

    companion object {
        private val locks = ConcurrentHashMap<String, ReentrantLock>()
    }
}
