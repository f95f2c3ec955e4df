package miuix.core.util

import android.content.Context

import com.xiaomi.aiservice.daemon.base.EventId

import java.lang.ref.SoftReference

/**
 * Lazily creates a value and keeps it behind a soft reference.
 */
abstract class SoftCachedProvider {

    abstract fun create(context: Context): Any

    open fun onReuse(cached: Any, context: Context) {

    }

    constructor()

    constructor(eventId: EventId) {
        this.cache = eventId
    }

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
