package com.xiaomi.aiservice.download

import android.os.Bundle
import ai.runtime.Logger
import app.ai.task.PageEventListener
import com.xiaomi.taiyi.sdk.transfer.data.AIRequest
import app.download.request.DownloadRequest

class ReopenUiCallback(
    private val downloadName: String,
    private val client: DownloadClient,
    private val engine: SceneDownloadManager,
    private val host: DownloadRequest,
    private val request: AIRequest
) : PageEventListener {

    /**
     * The index is forwarded as the code for state 6.
     */
    override fun onIndexChanged(index: Int) {
        //拒绝
        Logger.warn("DownloadEngine", "checkReopenUI $downloadName by $client onReject $index!")
        engine.notifySceneState(downloadName, 6, index, client)
    }

    /**
     * The count is forwarded as the code for state 8.
     */
    override fun onCountChanged(count: Int) {
        //失败
        Logger.warn("DownloadEngine", "checkReopenUI $downloadName by $client onFail $count!")
        engine.notifySceneState(downloadName, SceneDownloadManager.STATE_FAILED, count, client)
    }

    override fun onStateRestored(bundle: Bundle) {
        val allowMobile = bundle.getBoolean("allow_mobile_network")//同意
        Logger.info(
            "DownloadEngine",
            "checkReopenUI $downloadName by $client onAgree $allowMobile"
        )
        // Agreeing always starts the download directly, with no update check.
        engine.startDownload(client, host, request, allowMobile)
    }

    override fun onTitleChanged(title: String) {
        //点击取消
        Logger.info("DownloadEngine", "checkReopenUI $title by $client onCancel")
        // Cancels the scene named by the title argument, not downloadName.
        engine.cancelScene(title)
    }

}
