/*
 * A Runnable that carries one progress sample (id, downloaded bytes, total bytes) to one of two
 * sinks. Kind 0 refreshes the matching dialog's percentage and the notification. Kind 1 stores the
 * sample on the engine's pending task, derives a speed from the previous sample, and asks the
 * engine to publish progress only when its progress runnable is not already queued on the engine
 * handler.
 */
package app.ai.task

import android.content.Context
import app.config.ConfigProvider
import app.download.dialog.DownloadProgressDialog
import app.download.log.DownloadLog
import app.download.notification.DownloadNotificationManager
import com.xiaomi.aiservice.download.dialog.DownloadDialogActivity
import com.xiaomi.taiyi.download.core.data.DownloadState
import download.DownloadEngine

class DownloadProgressTask : Runnable {
  val kind: Int
  val target: Any
  val id: String
  val downloadedBytes: Long
  val totalBytes: Long

  /**
   * Kind 0: target is the Context used for the notification update.
   */
  constructor(context: Context, id: String, downloadedBytes: Long, totalBytes: Long, reserved: Long) {
    this.kind = 0
    this.target = context
    this.id = id
    this.downloadedBytes = downloadedBytes
    this.totalBytes = totalBytes
  }

  /**
   * Kind 1: target is the engine whose pendingFiles map is keyed by id.
   */
  constructor(engine: DownloadEngine, id: String, downloadedBytes: Long, totalBytes: Long) {
    this.kind = 1
    this.target = engine
    this.id = id
    this.downloadedBytes = downloadedBytes
    this.totalBytes = totalBytes
  }

  override fun run() {
    when (kind) {
      0 -> {
        val activity: DownloadDialogActivity? = DownloadUi.activity
        val context = target as Context
        val sceneId = id
        val downloaded = downloadedBytes
        val total = totalBytes
        // The dialog percent is 100 * downloaded / total truncated, for example 512 of 2048 gives
        // 25; a total of 0 or less gives 0 instead of dividing by zero.
        activity?.let { it ->
          if (sceneId == it.downloadRequest?.scene) {
            (it.getDialogHolder() as? DownloadProgressDialog)?.updateProgress(
                if (total > 0) ((100 * downloaded) / total).toInt() else 0
            )
          }
        }
        // The notification percent comes from ConfigProvider.getPercentage, not from the dialog
        // formula above.
        DownloadNotificationManager.onProgressUpdate(
            context,
            sceneId,
            ConfigProvider.getPercentage(downloaded, total),
        )
      }
      else -> {
        val engine = target as DownloadEngine
        val fileTaskMap = engine.pendingFiles
        val sceneId = id
        val task = fileTaskMap.get(sceneId)
        // An id with no pending task makes this sample do nothing.
        task?.let { theTask ->
          val previousTime = theTask.lastUpdateTime
          val previousDownloaded = theTask.downloadedBytes
          val currentTime = System.currentTimeMillis()
          var speedBytes: Long = 0
          // Speed stays 0 for the first sample, meaning when no earlier time or byte count was
          // recorded.
          if (previousTime != 0L && previousDownloaded != 0L) {
            // Same millisecond: keep the last speed if bytes changed, else 0; otherwise bytes per
            // millisecond using integer division, for example 300000 bytes over 150 ms gives 2000.
            speedBytes = if (currentTime == previousTime)
              if (downloadedBytes != previousDownloaded) theTask.speed else 0
            else
              (downloadedBytes - previousDownloaded) / (currentTime - previousTime)
          }
          theTask.lastUpdateTime = currentTime
          theTask.downloadedBytes = downloadedBytes
          theTask.totalBytes = totalBytes
          // A YIELD task keeps its state, while the sample's bytes and speed are still recorded.
          if (theTask.state != DownloadState.YIELD) {
            theTask.state = DownloadState.RUNNING
          } else {
            DownloadLog.warn("TaiyiDownloader", "onFileProgressInner skip $sceneId when YIELD!")
          }
          theTask.speed = speedBytes
          // Handler.hasCallbacks needs API 29; notifyProgress is called only while
          // progressRunnable is not pending on engine.handler.
          if (!engine.handler.hasCallbacks(engine.progressRunnable)) {
            engine.notifyProgress()
          }
        }
      }
    }
  }
}
