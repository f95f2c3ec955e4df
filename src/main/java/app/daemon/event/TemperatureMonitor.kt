package app.daemon.event

import ai.runtime.Logger
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import app.util.AppUtils
import com.xiaomi.aiservice.daemon.base.EventId
import event.EventExecutor
import temperatureevent.TemperatureEvent

/**
 * The temperature monitor (MonitorRegistry's executor for EventId.TEMPERATURE): reads the device
 * temperature from the battery broadcast (EXTRA_TEMPERATURE, tenths of a degree Celsius) and
 * dispatches a TemperatureEvent when the reading changes.
 */
open class TemperatureMonitor(private val eventId: EventId) : EventExecutor(eventId) {
    private var last: Float? = null

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action == Intent.ACTION_BATTERY_CHANGED) onTemperature(intent)
        }
    }

    private fun onTemperature(intent: Intent) {
        val raw = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, Int.MIN_VALUE)
        if (raw == Int.MIN_VALUE) return
        val temperature = raw / 10f
        if (dispatchAll() || last != temperature) {
            last = temperature
            dispatchEvent(TemperatureEvent(eventId, temperature))
        }
    }

    /** Whether every reading is dispatched, not only the changed ones. */
    protected open fun dispatchAll(): Boolean = false

    override fun onStart() {
        try {
            AppUtils.getApp().registerReceiver(
                receiver, IntentFilter(Intent.ACTION_BATTERY_CHANGED), null, null,
                Context.RECEIVER_NOT_EXPORTED
            )?.let { onTemperature(it) }
        } catch (e: Exception) {
            Logger.error(tag, "start register error. ${e.message}")
        }
    }

    override fun onStop() {
        try {
            AppUtils.getApp().unregisterReceiver(receiver)
        } catch (e: Exception) {
            Logger.error(tag, "stop unregister error. ${e.message}")
        }
        last = null
    }
}
