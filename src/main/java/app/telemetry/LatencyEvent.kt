/*
 * Telemetry event that adds a timestamp and a latency cost to the base map, measuring the cost
 * when a request's headers are read.
 */
package app.telemetry

import android.os.SystemClock
import baseevent.AppInfoEvent
import com.xiaomi.taiyi.sdk.transfer.data.AIRequest

class LatencyEvent(category: String) : AppInfoEvent(category) {

    @JvmField var timestamp = 0L
    @JvmField var cost = 0L

    override fun toMap(): HashMap<String, Any?> {
        val result = super.toMap()
        result["timestamp"] = this.timestamp
        result["cost"] = this.cost
        return result
    }

    override fun readHeaders(headers: AIRequest) {
        super.readHeaders(headers)
        // The cost is the elapsed-realtime gap since the header's sysBootMills: 5000 there and
        // 5120 now gives 120.
        this.cost = SystemClock.elapsedRealtime() - headers.headers.sysBootMills
    }
}
