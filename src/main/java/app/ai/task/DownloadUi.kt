/*
 * Coordinates the download UI: privacy consent requests, per-scene dialog listeners, the download
 * notification and the launch of the download dialog activity. A privacy request either answers at
 * once or parks its callback in privacyCallbacks. It stays there until notifyPrivacyChange hands
 * one result code to every parked callback and empties the set. Notification state lives in
 * DownloadNotificationManager. showDownloadNotification creates the channel and a per-scene config
 * with its own id, then pushes progress and state; clearNotifications cancels those ids and drops
 * the configs. Events for a scene with no registered listener are dropped.
 */
package app.ai.task

import android.app.Notification
import android.app.NotificationChannel
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import app.ai.format.TextHelper
import app.ai.remote.AIQueryHelper
import app.config.ConfigProvider
import app.download.notification.DownloadNotificationConfig
import app.download.notification.DownloadNotificationManager
import app.download.AtomicFutureHelper
import ai.runtime.Logger
import com.xiaomi.aiservice.download.DownloadManager
import com.xiaomi.aiservice.download.SceneDownloadManager
import com.xiaomi.aiservice.download.dialog.DownloadDialogActivity
import com.xiaomi.taiyi.sdk.transfer.data.AIRequest
import app.download.request.DownloadRequest
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import java.util.ArrayList
import java.util.HashMap
import java.util.LinkedHashSet

object DownloadUi {
    var activity: DownloadDialogActivity? = null

    /**
     * Resolved on first access only; clearNotifications casts the value to Handler before posting.
     */
    val handler = lazy { ServiceProvider(0).invoke() as Handler }
    /**
     * Keyed by scene string; one listener per scene, so registering a second for the same scene
     * replaces the first.
     */
    val sceneListeners = HashMap<String, DownloadDialogListener>()
    /**
     * Insertion-ordered, so parked callbacks run in the order they were added, and the same
     * function instance added twice runs only once.
     */
    val privacyCallbacks = LinkedHashSet<(Int) -> Unit>()

    fun clearNotifications(context: Context) {
        (handler.value as Handler).post(ClearCacheTask(0))
        Logger.debug("DownloadNotificationManager", "clear")
        val managerWrapper = NotificationManagerCompat.from(context)
        val notifications = DownloadNotificationManager.configs
        val manager = managerWrapper
        // Tracked configs are cancelled one id at a time; cancelAll is used only when nothing is
        // tracked.
        if (!notifications.isEmpty()) {
            for (entry in notifications.entries) {
                // Each cancel has its own runCatching, so one failing id does not stop the rest
                // from being cancelled.
                runCatching {
                    manager.cancel(null, (entry.value as DownloadNotificationConfig).notificationId)
                }
            }
            // Emptying the map makes the next showDownloadNotification build a fresh config and
            // take a new id for each scene.
            notifications.clear()
        } else {
            val result = runCatching {
                manager.cancelAll()
            }
            val error = result.exceptionOrNull()
            if (error != null) {
                Logger.warn("DownloadNotificationManager", "clear cancelAll " + error.message)
            }
        }
        // Runs in both branches, after the cancels.
        DownloadNotificationManager.onCleared(context)
    }

    /**
     * Each parked callback runs once, under the object's lock, and is then dropped, so a later
     * privacy change does not reach it.
     */
    @Synchronized
    fun notifyPrivacyChange(code: Int) {
        Logger.info("DownloadUI", "onPrivacyChange $code")
        privacyCallbacks.forEach { it(code) }
        privacyCallbacks.clear()
    }

    fun dispatchSceneAgreed(scene: String, choice: Bundle) {
        // The safe call makes an unknown scene a no-op.
        sceneListeners[scene]?.onAgree(choice)
    }

    fun dispatchSceneFailure(code: Int, scene: String) {
        sceneListeners[scene]?.onFail(code)
    }

    /**
     * Three outcomes: consent already granted gives callback(0) at once; a failed UI launch gives
     * callback(10212) at once; otherwise the callback waits for notifyPrivacyChange.
     */
    @Synchronized
    fun requestPrivacy(context: Context, request: DownloadRequest, callback: (Int) -> Unit) {
        if (AIQueryHelper.getPrivacyStatus(context)) {
            Logger.info("DownloadUI", "requestPrivacyUI Granted")
            callback(0)
            return
        }
        // The privacy UI receives only the scene, under the key "ai_scene".
        val extras = Bundle().apply { putString("ai_scene", request.scene) }
        if (!AtomicFutureHelper.startPrivacyUI(context, extras)) {
            Logger.warn("DownloadUI", "requestPrivacyUI failed!")
            callback(10212)
        } else {
            privacyCallbacks.add(callback)
        }
    }

    fun showDownloadNotification(context: Context, request: DownloadRequest) {
        Logger.debug("DownloadUI", "showNotification ${request.scene}")
        // Status comes from the scene download manager behind the DownloadManager held for this
        // context.
        val status = ((DownloadManager.holder.get(context) as DownloadManager).engineLazy.value as SceneDownloadManager).getDownloadStatus(request)
        val totalBytes = status.totalBytes
        // Downloaded bytes are derived as total minus remaining: with 200 total and 50 remaining,
        // getPercentage receives 150 and 200.
        val percentage = ConfigProvider.getPercentage(totalBytes - status.remainingBytes, totalBytes)
        val state = status.state
        // Without permission, channelReady stays false, so a later call tries creating the
        // channel again.
        if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) {
            Logger.warn("DownloadNotificationManager", "No notification permission, skip creating channel")
        } else if (!DownloadNotificationManager.channelReady) {
            // Vibration, lights and sound are turned off below, so repeated progress updates on
            // this channel make no noise.
            val channelName = context.getString(2131755046)
            val channel = NotificationChannel("com.xiaomi.aiservice.channel.download", channelName, 4)
            channel.enableVibration(false)
            channel.enableLights(false)
            channel.setSound(null, null)
            NotificationManagerCompat.from(context).createNotificationChannel(channel)
            DownloadNotificationManager.channelReady = true
        }
        val notifications = DownloadNotificationManager.configs
        // Only the first call for a scene builds a builder and an id; later calls reuse the stored
        // config.
        if (notifications[request.scene] == null) {
            val builder = NotificationCompat.Builder(context, "com.xiaomi.aiservice.channel.download")
            builder.setSmallIcon(2131230831)
            // Flag 8: alert only once; priority 1: high.
            builder.setOnlyAlertOnce(true)
            builder.setPriority(1)
            val scene = request.scene
            // The counter is incremented before it is read, so each new scene gets an id one
            // higher than the last one handed out.
            DownloadNotificationManager.notificationCounter++
            val notificationId = DownloadNotificationManager.notificationCounter
            val config = DownloadNotificationConfig(scene, request, notificationId, builder)
            notifications[request.scene] = config
        }
        // Progress and state are pushed on every call, whether or not the config was just created.
        DownloadNotificationManager.onProgressUpdate(context, request.scene, percentage)
        DownloadNotificationManager.onStateChange(context, request.scene, state, 0)
    }

    /**
     * Lets Java callers use DownloadUi.startDownloadUi directly rather than going through the
     * object instance.
     */
    @JvmStatic
    fun startDownloadUi(context: Context, request: AIRequest, downloadRequest: DownloadRequest): Int {
        return try {
            Logger.debug("DownloadUI", "startDownloadUI ${downloadRequest.scene}")
            val intent = Intent(context, DownloadDialogActivity::class.java).apply {
                putExtra("request", request)
                // Starting an activity from a context that is not an Activity requires
                // FLAG_ACTIVITY_NEW_TASK.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
            0
        } catch (e: Exception) {
            TextHelper.logToAiLog("startDownloadUI error! ", e.message, "DownloadUI")
            10724
        }
    }
}
