/*
 * Holds the overall progress of a named download made of a set of file tasks; computeState derives
 * a state from their flags.
 */
package app.download.task

import app.download.state.downloadStateOf
import com.xiaomi.taiyi.download.core.data.DownloadState
import java.util.HashSet

public class DownloadTask(
    public val taskName: String,
    public val fileTasks: HashSet<FileTask>
) {
    public var downloadedBytes: Long = 0
    public var totalBytes: Long = 0
    public var state: DownloadState = DownloadState.NONE
    public var speed: Long = 0
    public var lastUpdateTime: Long = 0

    // Combines the state flags of all file tasks into one state.
    fun computeState(): DownloadState {
        // Flags are merged with bitwise OR, so flags 1 and 4 give 5; with no file tasks the fold
        // yields 0.
        return downloadStateOf(fileTasks.fold(0) { acc, fileTask ->
            acc or fileTask.state.getFlag()
        })
    }
}
