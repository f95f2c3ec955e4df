package com.xiaomi.taiyi.sdk.base.utils

import android.content.Context
import android.util.Log

/** The SDK's log: android.util.Log under one tag; debug lines and unmasked text only when debug logging is on. */
object SdkLog {
    private const val TAG = "TaiyiSdk"

    @Volatile
    @JvmStatic
    var debugEnabled: Boolean = false
        private set

    @Volatile
    private var prefix: String = TAG

    @JvmStatic
    fun init(context: Context, debug: Boolean) {
        prefix = "$TAG(${context.packageName})"
        debugEnabled = debug
    }

    @JvmStatic
    fun enable(debug: Boolean) {
        debugEnabled = debug
    }

    private fun line(tag: String?, msg: String?) = "[$tag] $msg"

    @JvmStatic
    fun d(tag: String?, msg: String?) {
        if (debugEnabled) Log.d(prefix, line(tag, msg))
    }

    @JvmStatic
    fun i(tag: String?, msg: String?) {
        Log.i(prefix, line(tag, msg))
    }

    @JvmStatic
    fun w(tag: String?, msg: String?) {
        Log.w(prefix, line(tag, msg))
    }

    @JvmStatic
    fun e(tag: String?, msg: String?) {
        Log.e(prefix, line(tag, msg))
    }

    /** An error whose text may hold file paths: they are shown only while debug logging is on. */
    @JvmStatic
    fun eMask(tag: String?, msg: String?) {
        e(tag, if (debugEnabled || msg == null) msg else msg.replace(Regex("/\\S+"), "/***"))
    }
}
