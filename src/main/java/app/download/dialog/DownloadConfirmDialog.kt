/*
 * Builds the confirmation dialog shown before a download, with a title from the request and a
 * readable size. It reports the user's answer through button codes 0 and 1 and dismiss code 0. The
 * size text takes one of two forms, depending on whether the request carries a name.
 */
package app.download.dialog

import app.ai.format.TextHelper
import app.config.PubSubConfigManager
import ai.runtime.AiMemoryCheck
import app.download.request.DownloadRequest
import com.xiaomi.aiservice.R
import com.xiaomi.aiservice.download.dialog.DownloadDialogActivity
import com.xiaomi.aiservice.download.dialog.DownloadDialogType
import miuix.appcompat.app.AlertDialogBuilder
import miuix.appcompat.app.KeepOpenAlertDialog

class DownloadConfirmDialog(
    context: DownloadDialogActivity,
    private val request: DownloadRequest,
    private val size: Long,
) : DownloadDialog(context, DownloadDialogType.DOWNLOAD_CONFIRM) {

    override fun create(callback: PubSubConfigManager): KeepOpenAlertDialog {
        // An empty dialogTitle falls back to the app name string.
        val textId: String = request.dialogTitle.takeIf { it.isNotEmpty() } ?: activity.resources.getString(R.string.app_name)

        // Size thresholds: 1 KB, 1 MB, 1 GB
        val message = if (request.name.isNotEmpty()) {
            // With a name, the message is the name, a newline, then a localized size string picked
            // by magnitude.
            TextHelper.concat(
                request.name,
                "\n",
                when {
                    size < 1024L -> activity.resources.getString(R.string.app_download_size_bytes, size)
                    // Integer division truncates, so 1536 bytes shows as 1 KB, and 1,572,864 bytes
                    // (1.5 MB) shows as 1.
                    size < 1048576L -> activity.resources.getString(R.string.app_download_size_kb, size / 1024L)
                    size < 1073741824L -> activity.resources.getString(R.string.app_download_size_mb, size / 1048576L)
                    else -> activity.resources.getString(R.string.app_download_size_gb, size / 1073741824L)
                },
            )
        } else {
            activity.resources.getString(
                R.string.app_download_file_size,
                when {
                    size < 1024L -> "$size B"
                    // Without a name, the truncated number is joined to a unit label read from
                    // AiMemoryCheck, and the result is inserted into the file-size string.
                    size < 1048576L -> "${size / 1024L} ${AiMemoryCheck.memoryThreshold.value}"
                    size < 1073741824L -> "${size / 1048576L} ${AiMemoryCheck.memoryLimit.value}"
                    else -> "${size / 1073741824L} ${AiMemoryCheck.memoryStats.value}"
                },
            )
        }

        val builder = AlertDialogBuilder(activity, R.style.App_CustomProgressDialog)
        builder.setTitle(textId)
        builder.setMessage(message)
        builder.setNotCancelable()
        // Button codes 0 to 6 are distinct across the download dialogs, while dismiss listeners
        // use their own range, 0 to 3.
        // "Not now" cancels (kind 0), "Download" confirms (kind 1).
        builder.setNegativeButton(R.string.app_no, DialogButtonListener(callback, 0))
        builder.setPositiveButton(R.string.app_download_start, DialogButtonListener(callback, 1))
        builder.setOnDismissListener(DialogDismissListener(callback, 0))
        return builder.create()
    }
}
