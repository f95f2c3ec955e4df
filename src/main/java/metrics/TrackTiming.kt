package metrics

import com.xiaomi.taiyi.sdk.transfer.data.AIHeaders

/** Builds the figures of a track record from the "track:*" stamps in the headers. */
object TrackTiming {
    /** end - start of two elapsed-time stamps, or 0 when either is missing or they are out of order. */
    @JvmStatic
    fun costBetween(startKey: String, endKey: String, headers: AIHeaders): Long {
        val start = headers.getLong(startKey, 0L)
        val end = headers.getLong(endKey, 0L)
        return if (start > 0 && end >= start) end - start else 0L
    }
}
