package temperatureevent

import com.xiaomi.aiservice.daemon.base.EventId
import miuix.core.util.SoftCachedProvider

class TemperatureEvent(eventId: EventId, val temperature: Float) : SoftCachedProvider(eventId) {
    override fun toString(): String {
        // Prints the event id, then the reading.
        return "Temperature($eventId, $temperature)"
    }
}
