package plugin

import com.xiaomi.taiyi.plugin.api.IPlugin
import holder.ValueRef

/**
 * One loaded plugin version in the registry: its class loader, context and instance.
 */
class PluginEntry {
    @Volatile var loaderRef: ValueRef<PluginClassLoader>? = null
    @Volatile var contextRef: ValueRef<PluginContext>? = null
    @Volatile var pluginRef: ValueRef<IPlugin>? = null

    /** Loaded while an instance is held. */
    val isLoaded: Boolean get() = instance() != null

    fun instance(): IPlugin? = pluginRef?.parent

    override fun toString(): String = "PluginEntry(${loaderRef?.parent}, ${contextRef?.parent}, ${instance()})"
}
