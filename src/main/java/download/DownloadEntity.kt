/*
 * Holds the persisted state of one file download, and merges progress from another instance into
 * it through updateFrom.
 */
package download

import com.xiaomi.taiyi.download.core.data.DownloadState

data class DownloadEntity(
    var fileId: String = "",
    var downloadId: Long = -1L,
    var state: DownloadState = DownloadState.NONE,
    var code: Int = 0,

    var fileName: String = "",
    var fileUrl: String = "",
    var filePath: String = "",
    var totalSize: Long = 0,
    var offsetSize: Long = 0,
    var sha256: String = "",

    val createTime: Long = System.currentTimeMillis(),
    var modifyTime: Long = System.currentTimeMillis(),
    var cost: Long = 0L,
    var times: Int = 0,
) {
    /**
     * Declared outside the constructor, so message is left out of equals, hashCode, copy and
     * toString.
     */
    @Transient
    var message: String = ""

    /**
     * State, code, message, modifyTime and offsetSize are always copied. totalSize is copied only
     * when positive, and the strings only when non-empty, so a remote totalSize of 0 keeps a local
     * 1048576.
     */
    fun updateFrom(remote: DownloadEntity) {
        state = remote.state
        code = remote.code
        message = remote.message
        modifyTime = remote.modifyTime
        offsetSize = remote.offsetSize

        if (remote.totalSize > 0) {
            totalSize = remote.totalSize
        }

        if (remote.filePath.isNotEmpty()) {
            filePath = remote.filePath
        }

        if (remote.fileName.isNotEmpty()) {
            fileName = remote.fileName
        }

        if (remote.sha256.isNotEmpty()) {
            sha256 = remote.sha256
        }
    }
}
