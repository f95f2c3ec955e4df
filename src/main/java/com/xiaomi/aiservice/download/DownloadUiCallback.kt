package com.xiaomi.aiservice.download

import android.os.Bundle
import ai.runtime.Logger
import app.ai.task.PageEventListener
import app.context.CallerInfo
import com.xiaomi.taiyi.sdk.transfer.data.AIRequest
import app.download.request.DownloadRequest

/**
 * directDownload chooses between checking for an update before downloading and starting at once.
 */
class DownloadUiCallback(
    private val engine: SceneDownloadManager,
    private val downloadName: String,
    private val caller: CallerInfo,
    private val client: DownloadClient,
    private val host: DownloadRequest,
    private val request: AIRequest,
    private val directDownload: Boolean
) : PageEventListener {

    override fun onIndexChanged(index: Int) {
        //拒绝
        Logger.warn("DownloadEngine", "downloadByUI $downloadName by $client onReject $index!")
        // The index is forwarded as the code for state 6.
        engine.notifySceneState(downloadName, 6, index, client)
    }

    override fun onCountChanged(count: Int) {
        //失败
        Logger.warn("DownloadEngine", "downloadByUI $downloadName by $client onFail $count!")
        // The count is forwarded as the code for state 8.
        engine.notifySceneState(downloadName, SceneDownloadManager.STATE_FAILED, count, client)
    }

    override fun onStateRestored(bundle: Bundle) {
        val allowMobile = bundle.getBoolean("allow_mobile_network")
        Logger.info(
            "DownloadEngine",
            "downloadByUI $downloadName by $client onAgree $allowMobile"
        )
        if (directDownload) {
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

    override fun onTitleChanged(title: String) {
        //点击取消
        Logger.info("DownloadEngine", "downloadByUI $title by $client onCancel")
        // Cancels the scene named by the title argument, not downloadName.
        engine.cancelScene(title)
    }

}
