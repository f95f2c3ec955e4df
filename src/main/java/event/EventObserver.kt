/*
 * Named event receiver; EventExecutor keys its subscriptions by this name.
 */
package event

import miuix.core.util.SoftCachedProvider

abstract class EventObserver(@JvmField val name: String, @JvmField val events: Set<*>) {
    abstract fun onEvent(event: SoftCachedProvider)
}
