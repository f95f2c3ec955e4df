/*
 * Watches four network transports for EventExecutor listeners. onStart registers one
 * ConnectivityManager callback per type, each also requiring internet capability, and onStop
 * unregisters what was registered. Only callbacks whose registration succeeded enter the
 * registrations map, so stop never tries to unregister a failed one, and the map is cleared
 * afterwards so a later start begins empty.
 */
package app.daemon.event

import ai.runtime.Logger
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import com.xiaomi.aiservice.base.BaseApp
import com.xiaomi.aiservice.daemon.base.EventId
import com.xiaomi.aiservice.daemon.network.NetworkType
import event.EventExecutor

class NetworkMonitor(val app: BaseApp) :
    EventExecutor(EventId.NETWORK) {
    val connectivityManager by lazy {
        app.getSystemService(ConnectivityManager::class.java)
    }

    // 只关心4种网络类型·
    val types = let {
        mutableSetOf<NetworkType>(
            NetworkType.WIFI,
            NetworkType.CELLULAR,
            NetworkType.VPN,
            NetworkType.ETHERNET
        )
    }
    val registrations = HashMap<NetworkType, NetworkRegistration>()
    override fun onStart() {
        types.forEach { type ->
            val request = NetworkRequest.Builder()
                .addTransportType(type.transport)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build()
            val callback = NetworkStateCallback(this, type)
            val registration = NetworkRegistration(type, request, callback)
            // A failure for one type is logged and the remaining types are still registered.
            runCatching {
                // ConnectivityManager also calls onAvailable for matching networks that are
                // already up, so the current state is reported right after start.
                connectivityManager!!.registerNetworkCallback(request, callback)
            }.onSuccess {
                // 记录注册信息
                registrations[type] = registration
            }.onFailure { e ->
                Logger.error(tag, "start register $type failed. ${e.message}")
            }
        }
    }

    override fun onStop() {
        registrations.values.forEach { reg ->
            runCatching {
                connectivityManager!!.unregisterNetworkCallback(reg.callback)
            }.onFailure { e ->
                Logger.error(tag, "stop unregister ${reg.type} failed. ${e.message}")
            }
        }
        registrations.clear()
    }
}
