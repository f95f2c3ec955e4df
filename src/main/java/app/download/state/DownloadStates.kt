package app.download.state

import com.xiaomi.taiyi.download.core.data.DownloadState

/**
 * Reads the ORed state flags of a group's files back as one state: any file still at work keeps
 * the group running (or pending/preparing while none transfers; a file that has not reported yet
 * counts as preparing), then a failure wins over a pause, and the group is SUCCESS only when every
 * file succeeded. No flags, or only NONE, give NONE.
 */
fun downloadStateOf(flags: Int): DownloadState {
    fun has(state: DownloadState) = flags and state.getFlag() != 0
    return when {
        flags == 0 || flags == DownloadState.NONE.getFlag() -> DownloadState.NONE
        has(DownloadState.RUNNING) -> DownloadState.RUNNING
        has(DownloadState.PENDING) || has(DownloadState.YIELD) -> DownloadState.PENDING
        has(DownloadState.PREPARE) || has(DownloadState.NONE) -> DownloadState.PREPARE
        has(DownloadState.FAILED) -> DownloadState.FAILED
        has(DownloadState.PAUSED) -> DownloadState.PAUSED
        has(DownloadState.SUCCESS) -> DownloadState.SUCCESS
        else -> DownloadState.NONE
    }
}
