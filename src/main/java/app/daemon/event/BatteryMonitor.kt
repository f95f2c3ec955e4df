/*
 * Feeds battery events into the EventExecutor it extends. onStart registers a non-exported
 * receiver for battery-changed broadcasts and immediately dispatches a BatteryState built from the
 * intent the registration returns, and onStop unregisters the receiver. Exceptions in either step
 * are logged, not thrown.
 */
package app.daemon.event

import ai.runtime.Logger
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import battery.BatteryState
import com.xiaomi.aiservice.base.BaseApp
import com.xiaomi.aiservice.daemon.BatteryReceiver
import com.xiaomi.aiservice.daemon.base.EventId
import event.EventExecutor

class BatteryMonitor(val app: BaseApp) :
    EventExecutor(EventId.BATTERY) {
    val receiver = BatteryReceiver(this)

    override fun onStart() {
        try {
            // Battery-changed is a sticky broadcast, so registration returns the current state and
            // the first event goes out without waiting; missing extras become -1, and BatteryState
            // takes plugged before level.
            val intent = IntentFilter(Intent.ACTION_BATTERY_CHANGED).let {
                app.registerReceiver(receiver, it, null, null, Context.RECEIVER_NOT_EXPORTED)
            }
            intent?.let { batteryStatusIntent: Intent ->
                val level: Int =
                    batteryStatusIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
                val plugged: Int =
                    batteryStatusIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1)

                dispatchEvent(BatteryState(plugged, level))
            }
        } catch (e: Exception) {
            Logger.error(tag, "start register error. ${e.message}")
        }
    }

    override fun onStop() {
        try {
            app.unregisterReceiver(receiver)
        } catch (e: Exception) {
            Logger.error(tag, "stop unregister error. ${e.message}")
        }
    }
}
