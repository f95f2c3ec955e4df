/*
 * Turns ConnectivityManager callbacks for one transport type into NetworkEvents dispatched through
 * its NetworkMonitor: onAvailable sends status 1 and onLost sends 0, which DaemonEventObserver
 * uses to add or drop that type.
 */
package app.daemon.event

import ai.runtime.Logger
import android.net.ConnectivityManager
import android.net.Network
import com.xiaomi.aiservice.daemon.network.NetworkType
import networkevent.NetworkEvent

class NetworkStateCallback(val monitor: NetworkMonitor, val type: NetworkType) : ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) {
        super.onAvailable(network)
        Logger.info(monitor.tag, "onAvailable ${type}")
        monitor.dispatchEvent(NetworkEvent(type, 1))
    }

    override fun onLost(network: Network) {
        super.onLost(network)
        Logger.info(monitor.tag, "onLost ${type}")
        monitor.dispatchEvent(NetworkEvent(type, 0))
    }
}
