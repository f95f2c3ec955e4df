package app.daemon.event

import com.xiaomi.aiservice.daemon.base.EventId

/**
 * The real-time temperature monitor (EventId.TEMPERATURE_REALTIME): like the temperature monitor,
 * but every reading is dispatched, changed or not.
 */
class RealtimeTemperatureMonitor : TemperatureMonitor(EventId.TEMPERATURE_REALTIME) {
    override fun dispatchAll(): Boolean = true
}
