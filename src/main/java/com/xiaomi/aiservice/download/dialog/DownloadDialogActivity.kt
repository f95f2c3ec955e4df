/*
 * Shows one scene's download dialogs inside their own activity. onCreate turns the intent's
 * request into a DownloadRequest, registers this activity as DownloadUi.activity and shows the
 * first dialog. showDialog dismisses the current dialog before it builds the next one, so
 * dialogHolder always refers to the dialog on screen. Each dialog gets its own new callback
 * object, so a flag set by one dialog's buttons does not carry over to the next. onDestroy
 * releases DownloadUi.activity only while it still points at this instance.
 */
package com.xiaomi.aiservice.download.dialog

import ai.runtime.Logger
import android.app.Activity
import android.os.Bundle
import app.ai.task.DownloadUi
import app.config.PubSubConfigManager
import app.download.dialog.DownloadAlertDialog
import app.download.dialog.DownloadConfirmDialog
import app.download.dialog.DownloadDialog
import app.download.dialog.DownloadProgressDialog
import app.download.request.DownloadRequest
import app.download.AtomicFutureHelper
import com.xiaomi.taiyi.sdk.transfer.data.AIRequest
import kotlin.jvm.internal.Ref

/**
 * Shows a scene's download dialogs (DownloadUi.startDownloadUi starts it with the "request"):
 * the one the request body names (download_dialog_type, confirm by default), then whichever the
 * buttons lead to. The buttons go to a PubSubConfigManager that holds this activity, the dialog's
 * type and whether a button handled it.
 */
class DownloadDialogActivity : Activity() {
    var scene: String = ""
    /**
     * Null until onCreate parses the request. While it is null, showDialog shows nothing and
     * onRequestPermissionsResult posts no notification.
     */
    var downloadRequest: DownloadRequest? = null

    /** Bytes the scene needs (total_need_download_size), checked against the free space. */
    var totalDownloadSize: Long = 0L
    /**
     * The holder whose dialog is on screen. Each showDialog call replaces it, and dismissAndFinish
     * clears its dialog.
     */
    private var dialogHolder: DownloadDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without a request there is nothing to show, so the activity closes at once.
        val request = intent.getParcelableExtra("request", AIRequest::class.java)
        if (request == null) {
            Logger.warn(TAG, "onCreate without request!")
            finish()
            return
        }
        val downloadRequest = AtomicFutureHelper.parseRequest(request)
        this.downloadRequest = downloadRequest
        scene = downloadRequest.scene
        // A missing key gives 0, and that 0 is what the confirm dialog receives.
        totalDownloadSize = request.body.getLong("total_need_download_size", 0L)
        // The activity is registered before any dialog exists. onDestroy later clears it only if
        // no newer activity has taken its place.
        DownloadUi.activity = this
        // For example, a body with 3 gives DOWNLOAD_PROGRESS. A missing key gives 0, which is
        // DOWNLOAD_CONFIRM. An unknown value such as 7 also falls back to DOWNLOAD_CONFIRM through
        // of.
        val type = DownloadDialogType.of(request.body.getInt("download_dialog_type", DownloadDialogType.DOWNLOAD_CONFIRM.value))
        // showDialog must run first, because the initial percent (download_progress_init, 0 when
        // absent) goes to the holder it creates. For the other types the cast yields null and no
        // progress is set.
        showDialog(type)
        (dialogHolder as? DownloadProgressDialog)?.updateProgress(request.body.getInt("download_progress_init", 0))
    }

    fun getDialogHolder(): DownloadDialog? = dialogHolder

    fun showDialog(type: DownloadDialogType) {
        Logger.info(TAG, "showDialog $type for $scene")
        // The method returns silently when onCreate has not stored a request.
        val request = downloadRequest ?: return
        // The old dialog is unhooked from its holder and dismissed before the new one is built, so
        // this activity never has two dialogs showing.
        dialogHolder?.dialog?.let {
            dialogHolder?.dialog = null
            it.dismiss()
        }
        // The flag starts false for every new dialog.
        val callback = PubSubConfigManager()
        callback.appIdMap = this
        callback.dbHelper = type
        callback.tokenCache = Ref.BooleanRef()
        // The when covers all four types. Metered and space-insufficient share DownloadAlertDialog
        // and differ only in the type and in the last argument, 1 or 0.
        val holder = when (type) {
            DownloadDialogType.DOWNLOAD_CONFIRM -> DownloadConfirmDialog(this, request, totalDownloadSize)
            DownloadDialogType.METERED_DOWNLOAD_CONFIRM -> DownloadAlertDialog(this, type, 1)
            DownloadDialogType.DOWNLOAD_SPACE_INSUFFICIENT -> DownloadAlertDialog(this, type, 0)
            DownloadDialogType.DOWNLOAD_PROGRESS -> DownloadProgressDialog(this, request)
        }
        // Both references are stored before show, so getDialogHolder already returns this holder
        // while the dialog is visible.
        val dialog = holder.create(callback)
        holder.dialog = dialog
        dialogHolder = holder
        dialog.show()
    }

    fun dismissAndFinish() {
        dialogHolder?.dialog?.let {
            dialogHolder?.dialog = null
            it.dismiss()
        }
        finish()
    }

    /** After the notification permission was asked for the progress dialog's background button. */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The notification is posted whatever grantResults holds, and then the dialog and the
        // activity close.
        downloadRequest?.let { DownloadUi.showDownloadNotification(applicationContext, it) }
        dismissAndFinish()
    }

    override fun onDestroy() {
        // The identity check keeps an older instance that is being destroyed from clearing a newer
        // activity that DownloadUi now holds.
        if (DownloadUi.activity === this) DownloadUi.activity = null
        super.onDestroy()
    }

    companion object {
        private const val TAG = "DownloadDialogActivity"
    }
}
