/*
 * Holds plugin entries keyed by PluginProperty.identifier(id, version) and tears them down on
 * request. destroyPlugin calls the instance's onDestroy, logs any throwable instead of rethrowing
 * it, then clears parent on the loader, context and plugin references, while the entry stays in
 * plugins.
 */
package com.xiaomi.taiyi.plugin.runtime

import com.xiaomi.taiyi.plugin.api.PluginLog
import com.xiaomi.taiyi.plugin.api.PluginProperty
import plugin.PluginEntry
import java.util.concurrent.ConcurrentHashMap

class PluginRegistry {

    companion object {
        /**
         * One shared registry, created on the first read of value.
         */
        val instanceLazy = lazy {
            PluginRegistry()
        }
    }

    val plugins = ConcurrentHashMap<String, PluginEntry>()

    fun destroyPlugin(id: String, version: Long) {
        val key = PluginProperty.identifier(id, version)
        val entry = plugins[key]
        PluginLog.i("PluginManager", "destroy $key -> $entry")
        if (entry != null) {
            try {
                val plugin = entry.instance()
                plugin?.onDestroy()
            } catch (e: Throwable) {
                e.printStackTrace()
                PluginLog.e("PluginManager", "destroy $key onDestroy err. $e")
            }
            entry.loaderRef?.parent = null
            entry.contextRef?.parent = null
            entry.pluginRef?.parent = null
        }
    }
}
