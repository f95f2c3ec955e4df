package com.xiaomi.taiyi.download.core.data

/**
 * State of one file download (and, folded, of a group). Each state has its own bit, so the states
 * of several files can be ORed together and read back with downloadStateOf.
 */
enum class DownloadState(private val flag: Int) {
    NONE(128),
    PREPARE(1),
    PENDING(2),
    RUNNING(4),
    PAUSED(8),
    SUCCESS(16),
    FAILED(32),
    YIELD(64);

    fun getFlag(): Int = flag

    /** Queued or transferring: the downloads provider still works on it. */
    fun isActive(): Boolean = this == PREPARE || this == PENDING || this == RUNNING

    /** Finished, well or not. */
    fun isComplete(): Boolean = this == SUCCESS || this == FAILED
}
