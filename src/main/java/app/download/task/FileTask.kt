/*
 * Tracks one file of a download: its DownloadFile, id-based name, byte counts, speed, time and
 * state.
 */
package app.download.task

import app.download.model.DownloadFile
import com.xiaomi.taiyi.download.core.data.DownloadState

public class FileTask(
    public val fileInfo: DownloadFile
) {
    public val fileName: String = fileInfo.id
    public var downloadedBytes: Long = 0
    public var totalBytes: Long = fileInfo.downloadedBytes
    /**
     * Exposes state to Java as a plain field, without a getter or setter.
     */
    @JvmField
    public var state: DownloadState = DownloadState.NONE
    public var speed: Long = 0
    public var lastUpdateTime: Long = 0
}
