package download

import com.xiaomi.taiyi.download.core.data.DownloadState
import logging.DownloadLog

/**
 * Ends the engine's group [name] on its thread: op 0 pauses its unfinished files (they resume when
 * the group is queued again; finished ones report SUCCESS again), op 1 cancels them and op 2 drops
 * a finished group; both remove the downloads.
 * A file that another group still wants is left alone.
 */
class EntityTask(private val store: DownloadEngine, private val name: String, private val op: Int) : Runnable {

    override fun run() {
        val group = store.groups.remove(name) ?: return
        val receiver = store.fileDaoLazy.value
        for (file in group.fileTasks) {
            if (store.groups.values.any { it.fileTasks.contains(file) }) continue
            store.pendingFiles.remove(file.fileName)
            if (op != 0) receiver.remove(file.fileName) else if (file.state != DownloadState.SUCCESS) receiver.cancel(file.fileName)
        }
        DownloadLog.info("TaiyiDownloader", "group $name " + if (op == 0) "paused" else if (op == 1) "cancelled" else "finished")
    }
}
