package plugin

import com.xiaomi.taiyi.plugin.api.IPlugin
import holder.ValueRef

/**
 * One loaded plugin version in the registry: its class loader, context and instance. The registry
 * sees the three refs as first, second and third.
 */
class PluginEntry {
    @Volatile var loaderRef: ValueRef<PluginClassLoader>? = null
    @Volatile var contextRef: ValueRef<PluginContext>? = null
    @Volatile var pluginRef: ValueRef<IPlugin>? = null

    val first: ValueRef<PluginClassLoader>? get() = loaderRef
    val second: ValueRef<PluginContext>? get() = contextRef
    val third: ValueRef<IPlugin>? get() = pluginRef

    /** Loaded while an instance is held. */
    val isLoaded: Boolean get() = instance() != null

    fun instance(): IPlugin? = pluginRef?.get()

    fun plugin(): IPlugin? = instance()

    override fun toString(): String = "PluginEntry(${loaderRef?.get()}, ${contextRef?.get()}, ${instance()})"
}
