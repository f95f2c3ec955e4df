/*
 * Keeps one progress notification per scene, looked up in configs, and rewrites it as progress and
 * state events arrive, reusing the stored builder and notification id. Both update paths return
 * early when the scene is not registered or notifications are disabled. When a scene's
 * notification is cancelled, its entry is removed. Removing the last entry, or clearing all,
 * deletes the notification channel and resets channelReady.
 */
package app.download.notification

import ai.runtime.Logger
import ai.runtime.ThreadPools
import android.content.Context
import android.os.Handler
import app.ai.task.ResourceTask
import app.config.ConfigProvider
import com.xiaomi.aiservice.R
import java.text.NumberFormat
import androidx.core.app.NotificationManagerCompat

internal object DownloadNotificationManager {

    private const val TAG = "DownloadNotificationManager"
    private const val CHANNEL_ID = "com.xiaomi.aiservice.channel.download"

    /**
     * Keyed by scene; an entry must be present for any update or cancel to act on that scene.
     */
    internal val configs = HashMap<String, DownloadNotificationConfig>()

    /** The last notification id given to a scene. */
    @Volatile var notificationCounter = 0

    @Volatile private var retryIntervalMs = 1000

    @Volatile var channelReady = false

    fun onProgressUpdate(context: Context, scene: String, progress: Int) {
        val config = configs[scene] ?: return
        if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) {
            Logger.warn(TAG, "No notification permission, skip onProgressUpdate")
            return
        }

        val request = config.request
        val notificationBuilder = config.notificationBuilder
        notificationBuilder.setContentTitle(request.progressTitle.takeIf { it.isNotEmpty() } ?: context.getString(R.string.app_progress_title))
        // Progress 37 becomes 0.37 and is shown as a locale-formatted percentage; the bar below
        // uses a max of 100, so progress is read as a percent.
        notificationBuilder.setContentText(NumberFormat.getPercentInstance().format(progress.toDouble() / 100))
        notificationBuilder.setProgress(100, progress, false)
        notificationBuilder.setSmallIcon(request.smallIcon)
        val notification = notificationBuilder.build()

        NotificationManagerCompat.from(context).notify(config.notificationId, notification)
    }

    fun onStateChange(context: Context, scene: String, state: Int, errorCode: Int) {
        Logger.info(TAG, "onStateChange $state $errorCode")
        val config = configs[scene] ?: return

        if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) {
            Logger.warn(TAG, "No notification permission, skip onStateChange")
            return
        }

        val notificationBuilder = config.notificationBuilder
        val notificationId = config.notificationId
        val request = config.request
        // 4: finished; 5 or a special error code: failed; any other non-primary state removes the notification
        when {
            state == 4 -> {
                notificationBuilder.setContentTitle(
                    request.progressTitle.takeIf { it.isNotEmpty() }
                        ?: context.getString(R.string.app_progress_title),
                )
                notificationBuilder.setContentText(context.getString(R.string.app_download_complete))
                notificationBuilder.setProgress(100, 100, false)
                NotificationManagerCompat.from(context).notify(notificationId, notificationBuilder.build())
            }

            // State 4 is checked first, so a special error code with state 4 still shows
            // completion; otherwise the special code alone is enough to show failure, even when
            // state is not 5.
            state == 5 || ConfigProvider.isSpecialErrorCode(errorCode) -> {
                notificationBuilder.setContentTitle(
                    request.pauseTitle.takeIf { it.isNotEmpty() }
                        ?: context.getString(R.string.app_download_failed),
                )
                // A single space replaces the earlier percentage text.
                notificationBuilder.setContentText(" ")
                NotificationManagerCompat.from(context).notify(notificationId, notificationBuilder.build())
                if (ConfigProvider.isSpecialErrorCode(errorCode)) {
                    ConfigProvider.postToMainThread(context)
                }
            }

            !ConfigProvider.isPrimaryResult(state) -> {
                // State 8 also posts a ResourceTask to the handler held by cacheExecutor before
                // the notification is removed.
                if (state == 8) {
                    (ThreadPools.cacheExecutor.value as Handler).post(ResourceTask(context, 1))
                }
                cancelNotification(context, scene)
            }
        }
    }

    private fun cancelNotification(context: Context, scene: String) {
        val config = configs[scene] ?: return
        Logger.info(TAG, "cancelNotification $scene")
        // Cancels with a null tag, matching how the notification was posted under this id.
        NotificationManagerCompat.from(context).cancel(null, config.notificationId)
        configs.remove(scene)
        // The channel is deleted only once the last scene is gone.
        if (configs.isEmpty()) deleteChannel(context)
    }

    /** After every notification was cancelled: forget them and drop the channel. */
    fun onCleared(context: Context) {
        configs.clear()
        deleteChannel(context)
    }

    private fun deleteChannel(context: Context) {
        runCatching {
            NotificationManagerCompat.from(context).deleteNotificationChannel(CHANNEL_ID)
        }.onFailure { Logger.warn(TAG, "deleteChannel error. ${it.message}") }
        // Reset even when deletion failed, so the channel is then treated as not ready.
        channelReady = false
    }
}
