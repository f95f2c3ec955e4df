/*
 * Process-wide registry that creates one EventExecutor per EventId on demand, subscribes observers
 * to the executors for the events they list, and unsubscribes them by name. It also answers
 * current battery and network queries, preferring state gathered from events and reading the
 * system directly when none has arrived yet.
 */
package app.daemon.event

import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import app.ai.track.ValueProvider
import app.util.AppUtils
import app.util.SystemUtils
import battery.BatteryState
import com.xiaomi.aiservice.daemon.base.EventId
import com.xiaomi.aiservice.daemon.network.NetworkType
import event.EventExecutor
import event.EventObserver

object MonitorRegistry {
    val lazyFactory = lazy(ValueProvider(6))
    // The "AIDaemon" observer (DaemonEventObserver) that keeps the latest events.
    val instance: EventObserver get() = lazyFactory.value as EventObserver
    val monitors = LinkedHashMap<EventId, EventExecutor>()

    // 活跃网络集合
    val activeNetworks = LinkedHashSet<NetworkType>()
    val latestEvents = HashMap<EventId, Any>()

    @JvmStatic
    val batteryState: BatteryState get() {
        // The safe cast means a missing or differently typed entry falls back to reading the
        // system.
        return latestEvents[EventId.BATTERY] as? BatteryState ?: getState()
    }

    @JvmStatic
    val activeNetworkType: NetworkType @Synchronized get() {
        val networks = activeNetworks
        // With no network events yet, the system's answer is converted by enum name; valueOf
        // throws IllegalArgumentException for a name that is not a NetworkType.
        if(networks.isEmpty()) {
            return SystemUtils.getNetworkType(AppUtils.getApp()).let (NetworkType::valueOf)
        } else if (networks.contains(NetworkType.WIFI)) {
            return NetworkType.WIFI
        } else if (networks.contains(NetworkType.VPN)) {
            return NetworkType.VPN
        } else if (networks.contains(NetworkType.CELLULAR)) {
            return NetworkType.CELLULAR
        } else if(networks.contains(NetworkType.ETHERNET)) {
            return NetworkType.ETHERNET
        } else {
            return NetworkType.UNKNOWN
        }
    }

    private fun getState(): BatteryState {
        val context = AppUtils.getApp()
        val systemService = context.getSystemService(BatteryManager::class.java)
        // A null receiver only reads the sticky battery intent without registering anything.
        val intent = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        val triple = intent?.let { batteryStatusIntent: Intent ->
            val status: Int =
                batteryStatusIntent.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
            val isCharging: Boolean = (status == BatteryManager.BATTERY_STATUS_CHARGING
                    || status == BatteryManager.BATTERY_STATUS_FULL)

            Triple(
                isCharging,
                batteryStatusIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1),
                batteryStatusIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1),
            )
        } ?: let {
            // Without that intent, plugged is approximated: USB while charging, otherwise -1.
            val mgr = systemService!!
            val plugged = if(mgr.isCharging) BatteryManager.BATTERY_PLUGGED_USB else -1
            Triple(mgr.isCharging, mgr.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY), plugged)
        }
        return BatteryState(triple.third, triple.second)
    }

    @Synchronized
    fun getMonitor(id: EventId): EventExecutor {
        // Each id gets one monitor, created on first request and reused afterwards.
        return monitors.getOrPut(id) {
            when (id) {
                EventId.NETWORK -> NetworkMonitor(AppUtils.getApp())

                EventId.BATTERY -> BatteryMonitor(AppUtils.getApp())

                EventId.TEMPERATURE -> TemperatureMonitor(EventId.TEMPERATURE)

                EventId.TEMPERATURE_REALTIME -> RealtimeTemperatureMonitor()
            }
        }
    }

    @Synchronized
    fun register(observer: EventObserver) {
        for (event in observer.events) {
            getMonitor(event as EventId).subscribe(observer)
        }
    }

    @Synchronized
    fun dispatchName(name: String) {
        // Monitors stay in the map after their subscribers are removed.
        monitors.forEach { (_, executor) ->
             executor.unsubscribe(name)
        }
    }
}
