package miuix.core.util

import android.content.Context

import com.xiaomi.aiservice.daemon.base.EventId

import java.lang.ref.SoftReference

/**
 * Lazily creates a value and keeps it behind a soft reference.
 */
abstract class SoftCachedProvider {

    /** Events built with an EventId carry no value to create. */
    open fun create(context: Context): Any = throw UnsupportedOperationException("no value for event $eventId")

    open fun onReuse(cached: Any, context: Context) {

    }

    constructor()

    constructor(eventId: EventId) {
        this.eventId = eventId
    }

    /** The event id, when this is an event. */
    @JvmField
    var eventId: EventId? = null

    private var cache: Any? = null

    open fun get(context: Context): Any {

        // create runs under this lock, so concurrent callers cannot build two values at once.
        return synchronized(this) {

            val softRef = cache as SoftReference<Any>?

            val value = softRef?.get()

            // The value is reused only while the soft reference still holds it. After collection a
            // new value replaces the reference.
            return if (softRef != null && value != null) {
                onReuse(value, context)
                value
            } else {
                create(context).also {
                    cache = SoftReference(it)
                }
            }

        }

    }

}
