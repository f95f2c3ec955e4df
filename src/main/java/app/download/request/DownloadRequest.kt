package app.download.request

import android.app.PendingIntent

/**
 * One scene's download as the caller asks for it: the AIRequest headers ai_scene, ai_api_list,
 * ai_resource_list, download_ui_flag, pending_intent, ai_name, ai_dialog_title,
 * ai_dialog_main_content, progress_title and pause_title. The dialogs and the notification take
 * their texts from it.
 */
class DownloadRequest {
    var scene: String = ""
    var apiList: ArrayList<String> = ArrayList()
    var resourceList: ArrayList<String> = ArrayList()

    /** -1 downloads silently, 0 asks through the dialogs, 1 asks only on a metered network. */
    var uiFlag: Int = 0
    var pendingIntent: PendingIntent? = null
    var name: String = ""
    var dialogTitle: String = ""
    var dialogMainContent: String = ""
    var progressTitle: String = ""
    var pauseTitle: String = ""

    /** Small icon of the download notification. */
    var smallIcon: Int = android.R.drawable.stat_sys_download


    override fun toString(): String =
        "DownloadRequest(scene=$scene, apiList=$apiList, resourceList=$resourceList, uiFlag=$uiFlag, name=$name)"
}
