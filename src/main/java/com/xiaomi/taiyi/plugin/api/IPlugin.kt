package com.xiaomi.taiyi.plugin.api

/** What a plugin APK's entry class implements: the host creates it with its plugin context. */
interface IPlugin {
    fun onCreate(context: IPluginContext)

    fun onDestroy()
}
