/*
 * Holds the network type and callback that NetworkMonitor needs to unregister that type later.
 */
package app.daemon.event

import android.net.NetworkRequest
import com.xiaomi.aiservice.daemon.network.NetworkType

class NetworkRegistration(
    val type: NetworkType,
    request: NetworkRequest,
    val callback: NetworkStateCallback
)
