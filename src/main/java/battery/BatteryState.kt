package battery

import com.xiaomi.aiservice.daemon.base.EventId
import miuix.core.util.SoftCachedProvider

/**
 * A battery event: chargeStatus is the EXTRA_PLUGGED value, level the EXTRA_LEVEL value (-1 when
 * absent).
 */
class BatteryState(val chargeStatus: Int, val level: Int) : SoftCachedProvider(EventId.BATTERY) {
    override fun toString(): String {
        return "Battery($chargeStatus, $level)"
    }
}
