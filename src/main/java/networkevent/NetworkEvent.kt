/*
 * Carries a network type and subtype, tagged with the NETWORK event id.
 */
package networkevent

import com.xiaomi.aiservice.daemon.base.EventId
import com.xiaomi.aiservice.daemon.network.NetworkType
import miuix.core.util.SoftCachedProvider

class NetworkEvent(val networkType: NetworkType, val networkSubtype: Int) :
    SoftCachedProvider(EventId.NETWORK) {
    override fun toString(): String {
        // Prints e.g. Network(WIFI, 0).
        return "Network($networkType, $networkSubtype)"
    }
}
