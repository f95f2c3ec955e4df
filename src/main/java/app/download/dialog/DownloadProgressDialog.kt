/*
 * Builds the progress dialog from a custom layout, keeps references to its bar and status text,
 * and updates them as progress and state events arrive. updateProgress and onStateChanged do
 * nothing until the dialog field has been set, so the caller must create the dialog and assign it
 * first. A state that isPrimaryResult rejects, other than 4 and 5, dismisses the dialog and clears
 * the field, and later updates are then ignored.
 */
package app.download.dialog

import app.config.ConfigProvider
import app.config.PubSubConfigManager
import app.download.request.DownloadRequest
import com.xiaomi.aiservice.R
import com.xiaomi.aiservice.download.dialog.DownloadDialogActivity
import com.xiaomi.aiservice.download.dialog.DownloadDialogType
import android.view.LayoutInflater
import android.widget.ProgressBar
import android.widget.TextView
import java.text.NumberFormat
import miuix.appcompat.app.AlertDialogBuilder
import miuix.appcompat.app.KeepOpenAlertDialog

class DownloadProgressDialog(
    context: DownloadDialogActivity,
    private val request: DownloadRequest,
) : DownloadDialog(context, DownloadDialogType.DOWNLOAD_PROGRESS) {

    private var statusText: TextView? = null
    private var progressBar: ProgressBar? = null

    override fun create(callback: PubSubConfigManager): KeepOpenAlertDialog {
        val context = activity
        val builder = AlertDialogBuilder(context, R.style.App_CustomProgressDialog)
        val message = LayoutInflater.from(context).inflate(R.layout.app_download_progress_dialog_view, null)

        // These views are kept so later updates can change them without inflating the layout
        // again.
        progressBar = message.findViewById(R.id.app_download_progress)
        statusText = message.findViewById(R.id.app_download_progress_text)
        message.findViewById<TextView?>(R.id.app_download_progress_title)?.text =
            request.progressTitle.takeIf { it.isNotEmpty() } ?: context.resources.getString(R.string.app_progress_title)

        builder.setView(message)
        builder.setNotCancelable()
        builder.setNegativeButton(R.string.app_cancel, DialogButtonListener(callback, 2))
        builder.setPositiveButton(R.string.app_deny, DialogButtonListener(callback, 3))
        builder.setOnDismissListener(DialogDismissListener(callback, 1))
        return builder.create()
    }

    fun updateProgress(progress: Int) {
        if (dialog == null) return
        progressBar?.progress = progress
        statusText?.let {
            it.text = activity.resources.getString(
                R.string.app_download_progress_format,
                NumberFormat.getPercentInstance().format(progress / 100.0),
            )
        }
        // At 100, the percentage text is replaced by the completion message.
        if (progress == 100) {
            statusText?.text = activity.getString(R.string.app_download_complete)
        }
    }

    fun onStateChanged(state: Int) {
        if (dialog == null) return
        val context = activity
        when {
            state == 5 -> statusText?.let {
                it.text = request.pauseTitle.takeIf { text -> text.isNotEmpty() }
                    ?: context.getString(R.string.app_download_failed)
            }

            state == 4 -> statusText?.text = context.getString(R.string.app_download_complete)

            // States 5 and 4 are matched first, so they never reach this dismissal branch.
            !ConfigProvider.isPrimaryResult(state) -> {
                dialog?.dismiss()
                dialog = null
            }
        }
    }
}
