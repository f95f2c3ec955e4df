package download

import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import app.ai.task.TaskRunnable
import app.download.model.DownloadGroup
import app.download.task.DownloadTask
import app.download.task.FileTask
import com.xiaomi.taiyi.download.core.MiDownloadReceiver
import com.xiaomi.taiyi.download.core.data.DownloadState
import logging.DownloadLog
import java.util.concurrent.ConcurrentHashMap

/** Told of each file's state changes. */
interface FileListener {
    fun onFileStateChanged(task: FileTask, state: DownloadState, code: Int)
}

/** Told of each group's state changes and progress. */
interface GroupListener {
    fun onGroupStateChanged(group: DownloadTask, state: DownloadState)

    fun onGroupProgress(group: DownloadTask)
}

/**
 * Downloads groups of files through the system downloads provider (MiDownloadReceiver). Its state
 * changes on one thread (handler). A file wanted by two groups is fetched once; flagged files make
 * the others yield (TaskRunnable kind 14) and resumeRunnable queues those again.
 */
class DownloadEngine(val context: Context) {
    val handler = Handler(HandlerThread("TaiyiDownloader").apply { start() }.looper)
    val groups = ConcurrentHashMap<String, DownloadTask>()
    @JvmField
    val pendingFiles = ConcurrentHashMap<String, FileTask>()
    val entityCache by lazy { EntityCache(context) }
    @JvmField
    val fileDaoLazy: Lazy<TaskCallback> = lazy { MiDownloadReceiver(context, entityCache, this, handler) }
    val resumeRunnable = PrepareTask(this, 1)
    val progressRunnable = PrepareTask(this, 0)

    @Volatile
    var fileListener: FileListener? = null

    @Volatile
    var groupListener: GroupListener? = null

    fun downloadGroup(group: DownloadGroup) {
        handler.post(TaskRunnable(14, this, group))
    }

    /** A file's state as the downloads provider reports it; handled on the engine's thread. */
    fun postFileState(fileId: String, state: DownloadState, code: Int) {
        handler.post { onFileState(fileId, state, code) }
    }

    private fun onFileState(fileId: String, state: DownloadState, code: Int) {
        val task = pendingFiles[fileId] ?: return
        // A yielded file waits for resumeRunnable; only its end counts meanwhile.
        if (task.state == DownloadState.YIELD && !state.isComplete()) return
        // The progress report may have set RUNNING already; the groups are still told of it.
        val changed = task.state != state
        DownloadLog.info("TaiyiDownloader", "onFileState $fileId $state $code")
        task.state = state
        if (state == DownloadState.SUCCESS) task.downloadedBytes = maxOf(task.downloadedBytes, task.totalBytes)
        if (changed) fileListener?.onFileStateChanged(task, state, code)
        // The bytes first: a group that ends here is reported complete before its end.
        notifyProgress()
        for (group in groups.values) {
            if (!group.fileTasks.contains(task)) continue
            val groupState = group.computeState()
            if (groupState != group.state) {
                group.state = groupState
                groupListener?.onGroupStateChanged(group, groupState)
            }
        }
    }

    /** Reports each group's bytes; while files run it reports again each second. */
    fun notifyProgress() {
        handler.removeCallbacks(progressRunnable)
        var active = false
        for (group in groups.values) {
            var downloaded = 0L
            var total = 0L
            for (file in group.fileTasks) {
                downloaded += file.downloadedBytes
                total += file.totalBytes
            }
            group.downloadedBytes = downloaded
            group.totalBytes = total
            groupListener?.onGroupProgress(group)
            active = active || group.state.isActive()
        }
        if (active) handler.postDelayed(progressRunnable, 1000L)
    }
}
