package kotlin.collections.unsigned

import com.xiaomi.aiservice.configuration.process.ProcessInfo

/**
 * Builds the ProcessInfo that an ability process service describes itself with. Inline, so the
 * body is compiled into each service: a class of a kotlin.* package is loaded outside the
 * Robolectric sandbox and could not link to the sandbox's ProcessInfo.
 */
object ServiceProcessInfo {
    @JvmStatic
    @Suppress("NOTHING_TO_INLINE")
    inline fun build(id: String, process: String, name: String, action: String): ProcessInfo {
        return ProcessInfo().also {
            it.id = id
            it.process = process
            it.name = name
            it.action = action
        }
    }
}
