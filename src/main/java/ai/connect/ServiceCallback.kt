/*
 * Lets one LoaderCallback class serve two owners, chosen by kind: 0 means target is an AIManager,
 * and any other value means a DownloadService; a mismatched target fails its cast. For kind 0,
 * connecting tells the core service that this process started. For the download kind, connecting
 * registers the listener if a downloader exists, starts every queued request and then empties the
 * queue. Disconnect and error empty that queue for downloads and do nothing for kind 0.
 */
package ai.connect

import android.app.Application
import ai.runtime.Logger
import app.ai.loader.LoaderCallback
import app.ai.loader.ServiceConnector
import com.xiaomi.taiyi.sdk.base.utils.SdkLog
import com.xiaomi.taiyi.sdk.download.DownloadManagerProxy
import com.xiaomi.taiyi.sdk.download.DownloadService
import com.xiaomi.taiyi.sdk.download.IDownloadManager
import com.xiaomi.taiyi.sdk.transfer.core.IAICoreService
import com.xiaomi.taiyi.sdk.transfer.data.AIRequest

class ServiceCallback(val kind: Int, val target: Any) : LoaderCallback {
  override fun onConnected() {
    when (kind) {
      0 -> { // AIManager: notify the core service that the process started
        val m = target as AIManager
        // A failed onProcessStart is only logged, so onConnected never throws for kind 0.
        runCatching {
          IAICoreService.Stub.asInterface((m.serviceLocator.value as ServiceConnector).binder)
            ?.onProcessStart(m.processInfo.id)
        }.exceptionOrNull()?.let { Logger.error(m.tag, "onProcessStart error ${it.message}") }
      }

      else -> { // DownloadService: replay queued tasks
        SdkLog.i("AIDownload", "onConnected")
        val s = target as DownloadService
        val raw = (s.lazyExecutor.value as ServiceConnector).binder
        // same lookup as IDownloadManager.Stub.asInterface
        val mgr = raw?.let { b ->
          (b.queryLocalInterface("com.xiaomi.taiyi.sdk.download.IDownloadManager") as? IDownloadManager)
            ?: DownloadManagerProxy().also { it.remote = b }
        }
        // With no binder nothing starts, and queued tasks remain until a disconnect or error
        // clears them.
        if (mgr == null) {
          SdkLog.e("AIDownload", "execute service is null")
        } else {
          if (s.downloader != null) {
            s.context?.let { ctx ->
              val appContext = ctx as? Application ?: ctx.applicationContext
              mgr.register(AIRequest.CREATOR.createDownloadRequest(appContext), s.listener)
            }
          }
          for (req in s.tasks.values) {
            SdkLog.i("AIDownload", "execute start ${req.headers.getString("ai_scene", "")}")
            mgr.start(req)
          }
          // Clearing after the loop means each queued request is started once on this connection.
          s.tasks.clear()
        }
      }
    }
  }

  override fun onDisconnected() {
    when (kind) {
      0 -> {}

      else -> {
        SdkLog.i("AIDownload", "onDisconnected")
        (target as DownloadService).tasks.clear()
      }
    }
  }

  override fun onError(code: Int, msg: String) {
    when (kind) {
      0 -> {}

      else -> {
        SdkLog.e("AIDownload", "onConnectFailed $code $msg")
        (target as DownloadService).tasks.clear()
      }
    }
  }
}
