/*
 * A Runnable that delivers one download or connection event to the receiver chosen by kind when it
 * is built. In kind 0 (the Context constructor), it updates the open download dialog when its
 * request scene matches, then forwards the event to the notification manager. In kind 1 and any
 * other kind, it casts target to one of two connector types and dispatches eventType to each
 * registered callback. All fields are set in a constructor and only read by run.
 */
package app.ai.task

import android.content.Context
import app.ai.remote.ServiceConnector as ServiceClient
import app.config.ConfigProvider
import app.download.dialog.DownloadProgressDialog
import app.download.notification.DownloadNotificationManager
import app.ai.loader.ServiceConnector
import ai.runtime.Logger
import ai.runtime.ThreadPools
import com.xiaomi.aiservice.download.dialog.DownloadDialogActivity
import com.xiaomi.aiservice.download.dialog.DownloadDialogType

class DownloadEventTask : Runnable {
  /**
   * 0 selects the dialog and notification path, 1 casts target to the loader ServiceConnector, and
   * any other value casts it to the remote connector.
   */
  val kind: Int
  val target: Any?
  val eventType: Int
  val value: Int
  val scene: String

  /**
   * Fixes kind to 0, so run casts target with a non-null cast and the context must not be null by
   * the time run executes.
   */
  constructor(context: Context?, scene: String, eventType: Int, value: Int) {
    this.kind = 0
    this.target = context
    this.scene = scene
    this.eventType = eventType
    this.value = value
  }

  /**
   * The caller must pass a target whose type matches kind, or the cast in run throws
   * ClassCastException.
   */
  constructor(scene: String, eventType: Int, value: Int, kind: Int, target: Any?) {
    this.kind = kind
    this.target = target
    this.eventType = eventType
    this.value = value
    this.scene = scene
  }

  override fun run() {
    when (kind) {
      0 -> {
        val holder: DownloadDialogActivity? = DownloadUi.activity
        val context = target as Context
        val sceneId = scene
        if (holder != null) {
          // Only the dialog showing this same scene is changed; events for other scenes reach only
          // the notification manager below.
          if (sceneId == holder.downloadRequest?.scene) {
            val dialog = holder.getDialogHolder() as? DownloadProgressDialog
            Logger.error("DownloadDialogActivity", "updateState $sceneId $eventType $value")
            if (eventType == 8) {
              // Value 10710 keeps the activity open and swaps to the space-insufficient dialog
              // instead of finishing it.
              if (value == 10710) {
                dialog?.onStateChanged(eventType)
                holder.showDialog(DownloadDialogType.DOWNLOAD_SPACE_INSUFFICIENT)
              } else {
                // Special error codes report state 5 to the dialog rather than the raw event type
                // 8.
                if (ConfigProvider.isSpecialErrorCode(value)) {
                  dialog?.onStateChanged(5)
                  ConfigProvider.postToMainThread(holder)
                  holder.dismissAndFinish()
                } else {
                  dialog?.onStateChanged(eventType)
                  // The ResourceTask is posted to the cache executor before the activity is
                  // dismissed.
                  ThreadPools.cacheExecutor.value.post(ResourceTask(holder, 1))
                  holder.dismissAndFinish()
                }
              }
            } else if (eventType == 4) {
              dialog?.onStateChanged(eventType)
            } else if (!ConfigProvider.isPrimaryResult(eventType)) {
              dialog?.onStateChanged(eventType)
              holder.dismissAndFinish()
            }
          }
        }
        // This runs whether or not a dialog matched.
        DownloadNotificationManager.onStateChange(context, sceneId, eventType, value)
      }
      1 -> {
        val callbacks = (target as ServiceConnector).callbacks
        for (listener in callbacks) {
          // 1 means connected, 0 disconnected, and 3 an error carrying value and scene; 2 and any
          // other code are ignored.
          when (eventType) {
            1 -> {
              listener.onConnected()
            }
            0 -> {
              listener.onDisconnected()
            }
            2 -> {}
            3 -> {
              listener.onError(value, scene)
            }
          }
        }
      }
      else -> {
        // Same dispatch as kind 1, applied to the other connector type.
        val callbacks = (target as ServiceClient).callbacks
        for (listener in callbacks) {
          when (eventType) {
            1 -> {
              listener.onConnected()
            }
            0 -> {
              listener.onDisconnected()
            }
            2 -> {}
            3 -> {
              listener.onError(value, scene)
            }
          }
        }
      }
    }
  }
}
