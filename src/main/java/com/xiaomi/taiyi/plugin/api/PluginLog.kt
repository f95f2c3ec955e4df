package com.xiaomi.taiyi.plugin.api

import android.content.Context
import android.content.pm.ApplicationInfo
import android.util.Log

/**
 * The plugins' log. After [init] every line goes to the host's log delegate (priority, tag, message);
 * before it, to android.util.Log. The *Mask forms hide file paths unless the host is debuggable.
 */
object PluginLog {
    private const val TAG = "TaiyiPlugin"

    @Volatile
    private var delegate: ((Int, String, String) -> Unit)? = null

    @Volatile
    @JvmStatic
    var debuggable: Boolean = false
        private set

    @JvmStatic
    fun init(context: Context, delegate: (Int, String, String) -> Unit) {
        debuggable = (context.applicationInfo?.flags ?: 0) and ApplicationInfo.FLAG_DEBUGGABLE != 0
        this.delegate = delegate
    }

    @JvmStatic
    fun println(priority: Int, tag: String, msg: String?) {
        val out = delegate
        if (out != null) out(priority, tag, msg.toString()) else Log.println(priority, TAG, "[$tag] $msg")
    }

    @JvmStatic
    fun mask(msg: String?): String? = if (debuggable || msg == null) msg else msg.replace(Regex("/\\S+"), "/***")

    @JvmStatic fun d(tag: String, msg: String?) = println(Log.DEBUG, tag, msg)
    @JvmStatic fun i(tag: String, msg: String?) = println(Log.INFO, tag, msg)
    @JvmStatic fun w(tag: String, msg: String?) = println(Log.WARN, tag, msg)
    @JvmStatic fun e(tag: String, msg: String?) = println(Log.ERROR, tag, msg)
    @JvmStatic fun iMask(tag: String, msg: String?) = i(tag, mask(msg))
    @JvmStatic fun wMask(tag: String, msg: String?) = w(tag, mask(msg))
}

/** A plugin's own log: [PluginLog] with the plugin's identifier in front of the tag. */
class PluginLogger(private val id: String) {
    private fun tag(tag: String) = "$id/$tag"

    fun d(tag: String, msg: String?) = PluginLog.d(tag(tag), msg)
    fun i(tag: String, msg: String?) = PluginLog.i(tag(tag), msg)
    fun w(tag: String, msg: String?) = PluginLog.w(tag(tag), msg)
    fun e(tag: String, msg: String?) = PluginLog.e(tag(tag), msg)
    fun iMask(tag: String, msg: String?) = PluginLog.iMask(tag(tag), msg)
    fun wMask(tag: String, msg: String?) = PluginLog.wMask(tag(tag), msg)
}
