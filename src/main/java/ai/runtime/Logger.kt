package ai.runtime

import android.util.Log

/**
 * The app's log: every line goes to android.util.Log under [tag] with the caller's tag in front.
 * Debug and verbose lines are written only while [debugEnabled] is on.
 */
object Logger {

    @JvmStatic
    var tag: String = "AIService"

    @JvmStatic
    var debugEnabled: Boolean = false

    /** Hands (priority, tag, message) on to this log; plugins log through it. */
    @JvmStatic
    val delegate: (Int, String, String) -> Unit = { priority, subTag, msg -> println(priority, subTag, msg) }

    @JvmStatic
    fun println(priority: Int, subTag: String, msg: String?) {
        if (priority < Log.INFO && !debugEnabled) return
        Log.println(priority, tag, if (subTag.isEmpty()) "$msg" else "[$subTag] $msg")
    }

    @JvmStatic fun verbose(subTag: String, msg: String?) = println(Log.VERBOSE, subTag, msg)
    @JvmStatic fun debug(subTag: String, msg: String?) = println(Log.DEBUG, subTag, msg)
    @JvmStatic fun info(subTag: String, msg: String?) = println(Log.INFO, subTag, msg)
    @JvmStatic fun warn(subTag: String, msg: String?) = println(Log.WARN, subTag, msg)
    @JvmStatic fun warn(msg: String?) = println(Log.WARN, "", msg)
    @JvmStatic fun error(subTag: String, msg: String?) = println(Log.ERROR, subTag, msg)
}
