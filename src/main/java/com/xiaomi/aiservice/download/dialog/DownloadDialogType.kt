package com.xiaomi.aiservice.download.dialog

/** The dialogs DownloadDialogActivity shows; value travels in the request body (download_dialog_type). */
enum class DownloadDialogType(val value: Int) {
    DOWNLOAD_CONFIRM(0),
    METERED_DOWNLOAD_CONFIRM(1),
    DOWNLOAD_SPACE_INSUFFICIENT(2),
    DOWNLOAD_PROGRESS(3);

    companion object {
        @JvmStatic
        fun of(value: Int): DownloadDialogType = entries.firstOrNull { it.value == value } ?: DOWNLOAD_CONFIRM
    }
}
