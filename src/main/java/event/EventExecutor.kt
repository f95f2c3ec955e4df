/*
 * Runs an event source only while observers are subscribed: the first subscription calls onStart,
 * and removing the last one calls onStop. subscribe and unsubscribe are synchronized on the
 * executor. dispatchEvent posts the event to a lazily created Handler for delivery.
 */
package event

import android.os.Handler
import com.xiaomi.aiservice.daemon.base.EventId
import miuix.core.util.SoftCachedProvider
import ai.runtime.Logger
import app.ai.task.TaskRunnable
import app.ai.track.ValueProvider

abstract class EventExecutor(eventId: EventId) {

    @JvmField
    val tag = "EventExecutor($eventId)"
    private val handler by lazy(ValueProvider(7))

    @JvmField
    val observers = linkedMapOf<String, EventObserver>()

    @Synchronized
    fun subscribe(observer: EventObserver) {
        val name = observer.name
        // A repeated name replaces the old observer but does not call onStart again.
        if (observers.containsKey(name)) {
            Logger.warn(tag, "subscribe $name exist!")
            observers[name] = observer
        } else {
            observers[name] = observer
            if (observers.size == 1) {
                Logger.info(tag, "subscribe $name start")
                onStart()
            }
        }
    }

    @Synchronized
    fun unsubscribe(name: String) {
        if (observers.containsKey(name)) {
            observers.remove(name)
            if (observers.isEmpty()) {
                Logger.info(tag, "unsubscribe $name stop")
                onStop()
            }
        } else {
            Logger.warn(tag, "unsubscribe $name not exist!")
        }
    }

    /**
     * This method is not synchronized; the posted TaskRunnable runs later on the handler's thread,
     * not the caller's.
     */
    fun dispatchEvent(event: SoftCachedProvider) {
        (handler as Handler).post(TaskRunnable(18, this, event))
    }

    abstract fun onStart()

    abstract fun onStop()
}
