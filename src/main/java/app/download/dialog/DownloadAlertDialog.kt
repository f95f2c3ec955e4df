/*
 * Builds a non-cancelable alert for one of two download problems, chosen by kind. It wires the
 * buttons and dismissal to the callback through DialogButtonListener and DialogDismissListener
 * with fixed codes, and returns the built dialog from create.
 */
package app.download.dialog

import app.config.PubSubConfigManager
import com.xiaomi.aiservice.R
import com.xiaomi.aiservice.download.dialog.DownloadDialogActivity
import com.xiaomi.aiservice.download.dialog.DownloadDialogType
import miuix.appcompat.app.AlertDialogBuilder
import miuix.appcompat.app.KeepOpenAlertDialog

class DownloadAlertDialog(
    activity: DownloadDialogActivity,
    type: DownloadDialogType,
    private val kind: Int,
) : DownloadDialog(activity, type) {

    override fun create(callback: PubSubConfigManager): KeepOpenAlertDialog {
        val builder = AlertDialogBuilder(activity, R.style.App_CustomProgressDialog)
        with(builder) {
            // Only kind 0 gives the storage alert; any other value, including negatives, falls to
            // the network-error alert.
            when (kind) {
                0 -> {
                    setTitle(R.string.app_no_available_storage)
                    setMessage(R.string.app_no_available_storage_content)
                    setNotCancelable()
                    setPositiveButton(R.string.app_understand, DialogButtonListener(callback, 4))
                    // Dismiss code 2 marks the storage alert and 3 the network alert, so the
                    // callback can tell which one closed.
                    setOnDismissListener(DialogDismissListener(callback, 2))
                }
                else -> {
                    setTitle(R.string.app_network_error)
                    setMessage(R.string.app_network_error_content)
                    setNotCancelable()
                    setNegativeButton(R.string.app_cancel, DialogButtonListener(callback, 5))
                    setPositiveButton(R.string.app_download_start, DialogButtonListener(callback, 6))
                    setOnDismissListener(DialogDismissListener(callback, 3))
                }
            }
        }
        return builder.create()
    }
}
