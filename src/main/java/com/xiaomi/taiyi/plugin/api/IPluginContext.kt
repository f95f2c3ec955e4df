package com.xiaomi.taiyi.plugin.api

import android.app.Application
import android.content.Context

/** The context the host hands a plugin: its property, the host app's context and its own. */
interface IPluginContext {
    val property: PluginProperty

    fun host(): Context

    fun self(): Context

    fun application(): Application
}
