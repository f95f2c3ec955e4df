/*
 * Records each received event as the latest for its id in MonitorRegistry, and for network events
 * keeps the registry's active network set in step, adding a type when it comes up and removing it
 * when lost.
 */
package app.daemon.event

import ai.runtime.Logger
import com.xiaomi.aiservice.daemon.base.EventId
import event.EventObserver
import miuix.core.util.SoftCachedProvider
import networkevent.NetworkEvent

class DaemonEventObserver(
    name: String,
    events: Set<EventId>
) : EventObserver(name, events) {

    override fun onEvent(event: SoftCachedProvider) {
        Logger.info("AIDaemon", "observe $event")
        MonitorRegistry.latestEvents[event.eventId as EventId] = event
        when (event) {
            is NetworkEvent -> {
                // Removing a type that is not in the set does nothing, so a lost event with no
                // earlier available event is harmless.
                synchronized(MonitorRegistry::class.java) {
                    // 1 表示网络可用，0 表示网络断开
                    if (event.networkSubtype == 1) {
                        MonitorRegistry.activeNetworks.add(event.networkType)
                    } else {
                        MonitorRegistry.activeNetworks.remove(event.networkType)
                    }
                }
            }
        }
    }
}
