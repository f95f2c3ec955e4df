package app.daemon.event

import ai.runtime.CtaPreferences
import android.content.Intent
import android.net.NetworkCapabilities.TRANSPORT_CELLULAR
import android.os.BatteryManager
import android.os.Looper
import battery.BatteryState
import com.xiaomi.aiservice.AppTestEnv
import com.xiaomi.aiservice.JobTestSupport.app
import com.xiaomi.aiservice.JobTestSupport.await
import com.xiaomi.aiservice.JobTestSupport.setNetwork
import com.xiaomi.aiservice.JobTestSupport.startServer
import com.xiaomi.aiservice.configuration.record.UpdateRecord
import com.xiaomi.aiservice.daemon.base.EventId
import com.xiaomi.aiservice.daemon.network.NetworkType
import com.xiaomi.aiservice.download.DownloadManager
import event.EventObserver
import miuix.core.util.SoftCachedProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import temperatureevent.TemperatureEvent
import java.time.Duration
import java.util.Collections

/** Job 14: device events reach their observers; a network coming back asks for an update. */
@RunWith(RobolectricTestRunner::class)
class MonitorRegistryTest {

    @Test
    fun networkBackReachesTheObserversAndAsksForAnUpdate() {
        AppTestEnv.awaitReady(app)
        val server = startServer()
        setNetwork(TRANSPORT_CELLULAR)
        CtaPreferences.setCtaSwitch(true)
        // the app's observers: the daemon's (as the download service registers it) and the
        // download manager's (as an update without Wi-Fi registers it)
        MonitorRegistry.register(MonitorRegistry.instance)
        MonitorRegistry.register(DownloadManager.holder[app].eventListener.value as EventObserver)
        val wifi = (MonitorRegistry.getMonitor(EventId.NETWORK) as NetworkMonitor).registrations[NetworkType.WIFI]!!.callback
        val before = UpdateRecord.get(app.packageName)

        wifi.onAvailable(ShadowNetwork.newInstance(7))
        await("Wi-Fi seen") { synchronized(MonitorRegistry::class.java) { NetworkType.WIFI in MonitorRegistry.activeNetworks } }
        // the update is asked 5 s after the network is back: the clock moves on until it is
        AppTestEnv.await(Duration.ofSeconds(1)) { UpdateRecord.get(app.packageName) !== before }
        assertEquals("network_available", UpdateRecord.get(app.packageName)!!.scene)
        assertEquals(1, server.requestCount)

        wifi.onLost(ShadowNetwork.newInstance(7))
        await("Wi-Fi gone") { synchronized(MonitorRegistry::class.java) { NetworkType.WIFI !in MonitorRegistry.activeNetworks } }
        server.stop()
        stopMonitors()
    }

    @Test
    fun batteryAndTemperatureChangesReachTheirObservers() {
        val seen = Collections.synchronizedList(ArrayList<String>())
        val observer = object : EventObserver("test", setOf(EventId.BATTERY, EventId.TEMPERATURE)) {
            override fun onEvent(event: SoftCachedProvider) {
                seen += when (event) {
                    is BatteryState -> "battery ${event.chargeStatus} ${event.level}"
                    is TemperatureEvent -> "temperature ${event.temperature}"
                    else -> "$event"
                }
            }
        }
        stopMonitors()
        // the current state comes from the sticky broadcast when the monitors start
        app.sendStickyBroadcast(battery(level = 40, temperature = 315))
        MonitorRegistry.register(observer)
        await("current state") { "battery 1 40" in seen && "temperature 31.5" in seen }

        // a new level with the same temperature: the battery observer hears it, no new temperature
        app.sendBroadcast(battery(level = 41, temperature = 315))
        shadowOf(Looper.getMainLooper()).idle()
        await("battery change") { "battery 1 41" in seen }
        app.sendBroadcast(battery(level = 41, temperature = 330))
        shadowOf(Looper.getMainLooper()).idle()
        await("temperature change") { "temperature 33.0" in seen }
        assertEquals(listOf("temperature 31.5", "temperature 33.0"), seen.filter { it.startsWith("temperature") })

        MonitorRegistry.dispatchName("test")
        assertFalse(MonitorRegistry.getMonitor(EventId.TEMPERATURE).observers.containsKey("test"))
    }

    /** Stops every monitor, as in a new process: earlier tests in this JVM may have left observers. */
    private fun stopMonitors() = MonitorRegistry.monitors.values.flatMap { it.observers.keys }.toSet().forEach(MonitorRegistry::dispatchName)

    private fun battery(level: Int, temperature: Int) = Intent(Intent.ACTION_BATTERY_CHANGED)
        .putExtra(BatteryManager.EXTRA_LEVEL, level)
        .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC)
        .putExtra(BatteryManager.EXTRA_TEMPERATURE, temperature)
}
