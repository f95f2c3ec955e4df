package app.download.dialog

import app.config.PubSubConfigManager
import com.xiaomi.aiservice.R
import com.xiaomi.aiservice.download.dialog.DownloadDialogActivity
import com.xiaomi.aiservice.download.dialog.DownloadDialogType
import miuix.appcompat.app.k_2
import miuix.appcompat.app.KeepOpenAlertDialog

/**
 * kind 0 shows the no-storage alert, which has a single acknowledge button. Every other value
 * shows the network-error alert with start and cancel buttons.
 */
class DownloadAlertDialog(
    activity: DownloadDialogActivity,
    type: DownloadDialogType,
    private val kind: Int,
) : DownloadDialog(activity, type) {

    override fun create(callback: PubSubConfigManager): KeepOpenAlertDialog {
        val builder = k_2(activity, R.style.App_CustomProgressDialog)
        with(builder) {
            when (kind) {
                0 -> {
                    l(R.string.app_no_available_storage)
                    f(R.string.app_no_available_storage_content)
                    c()
                    k(R.string.app_understand, DialogButtonListener(callback, 4))
                    i(DialogDismissListener(callback, 2))
                }
                else -> {
                    l(R.string.app_network_error)
                    f(R.string.app_network_error_content)
                    c()
                    h(R.string.app_cancel, DialogButtonListener(callback, 5))
                    k(R.string.app_download_start, DialogButtonListener(callback, 6))
                    i(DialogDismissListener(callback, 3))
                }
            }
        }
        return builder.a()
    }
}
