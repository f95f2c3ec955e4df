package com.xiaomi.aiservice.download

import android.os.Bundle
import ai.runtime.Logger
import app.ai.task.DownloadDialogListener
import app.context.CallerInfo
import com.xiaomi.taiyi.sdk.transfer.data.AIRequest
import app.download.request.DownloadRequest

/**
 * updateDue (an update is due for the caller) checks for an update before downloading; otherwise the download starts at once.
 */
class DownloadUiCallback(
    private val engine: SceneDownloadManager,
    private val downloadName: String,
    private val caller: CallerInfo,
    private val client: DownloadClient,
    private val host: DownloadRequest,
    private val request: AIRequest,
    private val updateDue: Boolean
) : DownloadDialogListener {

    override fun onReject(code: Int) {
        //拒绝
        Logger.warn("DownloadEngine", "downloadByUI $downloadName by $client onReject $code!")
        // The code is forwarded for state 6.
        engine.notifySceneState(downloadName, 6, code, client)
    }

    override fun onFail(code: Int) {
        //失败
        Logger.warn("DownloadEngine", "downloadByUI $downloadName by $client onFail $code!")
        // The code is forwarded for state 8.
        engine.notifySceneState(downloadName, SceneDownloadManager.STATE_FAILED, code, client)
    }

    override fun onAgree(bundle: Bundle) {
        val allowMobile = bundle.getBoolean("allow_mobile_network")
        Logger.info(
            "DownloadEngine",
            "downloadByUI $downloadName by $client onAgree $allowMobile"
        )
        if (updateDue) {
            engine.checkUpdateThenDownload(
                downloadName,
                caller,
                client,
                host,
                request,
                allowMobile
            )
        } else {
            // Skips the update check and starts the download directly.
            engine.startDownload(client, host, request, allowMobile)
        }
    }

    override fun onCancel(scene: String) {
        //点击取消
        Logger.info("DownloadEngine", "downloadByUI $scene by $client onCancel")
        // Cancels the scene named by the argument, not downloadName.
        engine.cancelScene(scene)
    }

}
