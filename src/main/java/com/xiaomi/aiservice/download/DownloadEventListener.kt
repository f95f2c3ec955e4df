/*
 * Observer under the DownloadManager module: on a NetworkEvent whose networkSubtype is 1, it runs
 * the manager's scheduler on the cache executor after a 5000 ms delay. Every other event is
 * ignored.
 */
package com.xiaomi.aiservice.download

import ai.runtime.ThreadPools
import event.EventObserver
import miuix.core.util.SoftCachedProvider
import networkevent.NetworkEvent

class DownloadEventListener(
    private val manager: DownloadManager,
    events: Set<*>
) : EventObserver(DownloadManager.MODULE, events) {

    override fun onEvent(arg: SoftCachedProvider) {
        when(arg) {
            is NetworkEvent -> if (arg.networkSubtype == 1) {
                ThreadPools.cacheExecutor.value.postDelayed({
                    manager.scheduler.run()
                }, 5 * 1000L)
            }
        }
    }

}
