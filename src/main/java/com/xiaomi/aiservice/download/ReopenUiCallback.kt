/*
 * Dialog listener for the reopen prompt that turns each user answer into an engine call for one
 * download. Rejection and failure report a state change with the dialog's code. Agreement starts
 * the download at once with the chosen mobile-network permission. Cancel cancels the named scene.
 */
package com.xiaomi.aiservice.download

import android.os.Bundle
import ai.runtime.Logger
import app.ai.task.DownloadDialogListener
import com.xiaomi.taiyi.sdk.transfer.data.AIRequest
import app.download.request.DownloadRequest

class ReopenUiCallback(
    private val downloadName: String,
    private val client: DownloadClient,
    private val engine: SceneDownloadManager,
    private val host: DownloadRequest,
    private val request: AIRequest
) : DownloadDialogListener {

    /**
     * The code is forwarded for state 6.
     */
    override fun onReject(code: Int) {
        //拒绝
        Logger.warn("DownloadEngine", "checkReopenUI $downloadName by $client onReject $code!")
        engine.notifySceneState(downloadName, 6, code, client)
    }

    /**
     * The code is forwarded for state 8.
     */
    override fun onFail(code: Int) {
        //失败
        Logger.warn("DownloadEngine", "checkReopenUI $downloadName by $client onFail $code!")
        engine.notifySceneState(downloadName, SceneDownloadManager.STATE_FAILED, code, client)
    }

    override fun onAgree(bundle: Bundle) {
        // allow_mobile_network reads as false when absent from the bundle.
        val allowMobile = bundle.getBoolean("allow_mobile_network")//同意
        Logger.info(
            "DownloadEngine",
            "checkReopenUI $downloadName by $client onAgree $allowMobile"
        )
        // Unlike DownloadUiCallback, no update check runs before the download starts.
        engine.startDownload(client, host, request, allowMobile)
    }

    override fun onCancel(scene: String) {
        //点击取消
        Logger.info("DownloadEngine", "checkReopenUI $scene by $client onCancel")
        // Cancels the scene named by the argument, not downloadName.
        engine.cancelScene(scene)
    }

}
