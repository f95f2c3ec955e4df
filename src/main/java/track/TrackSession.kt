/*
 * Keeps per-api reporting state: the settings, last report time and retry count.
 */
package track

import com.xiaomi.taiyi.sdk.core.track.TrackSettings

class TrackSession(api: String, settings: TrackSettings) {
    val settings: TrackSettings
    var lastReportTime: Long = 0
    var retryCount = 0
    val periodMillis: Long

    init {
        this.settings = settings
        // getPeriod() is multiplied by 60000 as minutes, so a period of 5 gives 300000 ms.
        periodMillis = settings.getPeriod() * 60000L
    }
}
