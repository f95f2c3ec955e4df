/*
 * Base for the download dialogs: each subclass builds its own dialog in create, while the owning
 * activity, the dialog type and the dialog currently shown are kept here.
 */
package app.download.dialog

import app.config.PubSubConfigManager
import com.xiaomi.aiservice.download.dialog.DownloadDialogActivity
import com.xiaomi.aiservice.download.dialog.DownloadDialogType
import miuix.appcompat.app.KeepOpenAlertDialog

abstract class DownloadDialog(
    @JvmField val activity: DownloadDialogActivity,
    @JvmField val type: DownloadDialogType,
) {
    private val tag: String = "DownloadDialog($type)"
    var dialog: KeepOpenAlertDialog? = null

    abstract fun create(callback: PubSubConfigManager): KeepOpenAlertDialog
}
