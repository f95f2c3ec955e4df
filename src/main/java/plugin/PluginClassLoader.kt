/*
 * Loads a plugin's classes from its APK under a given parent and resolves native libraries in a
 * fixed order. It looks first in the plugin's own library search path. Next it asks a parent that
 * is a BaseDexClassLoader. Last, when the parent is a DelegateLastClassLoader or PathClassLoader,
 * it returns the platform-mapped file name.
 */
package plugin

import com.xiaomi.taiyi.plugin.api.PluginLog
import com.xiaomi.taiyi.plugin.api.PluginProperty

import dalvik.system.BaseDexClassLoader
import dalvik.system.DelegateLastClassLoader
import dalvik.system.PathClassLoader

/** 插件 子ClassLoader */
class PluginClassLoader(

    private val pluginId: String,

    property: PluginProperty,

    loader: ClassLoader?,

) : BaseDexClassLoader(property.apkPath, property.optimizedDirectory(), property.librarySearchPath(), loader) {
    override fun findLibrary(libName: String?): String? {
        val pid = pluginId
        if (libName.isNullOrEmpty()) {
            PluginLog.w("PluginClassLoader", "[$pid] findLibrary $libName invalid!")
            return null
        }
        val pathBySelf = super.findLibrary(libName)
        if (!pathBySelf.isNullOrEmpty()) {
            PluginLog.i("PluginClassLoader", "[$pid] findLibrary by self $libName -> $pathBySelf")
            return pathBySelf
        }
        // Only BaseDexClassLoader exposes findLibrary publicly, so any other parent type, or a
        // null parent, gives null here.
        val result = when (val pLoader = parent) {
            is BaseDexClassLoader -> pLoader.findLibrary(libName)
            else -> null
        }
        PluginLog.i("PluginClassLoader", "[$pid] findLibrary by parent $libName -> $result")
        if (!result.isNullOrEmpty()) {
            return result
        }
        val parent = parent
        if (parent is DelegateLastClassLoader || parent is PathClassLoader) {
            // This is a bare file name, not a path: for "foo" it gives "libfoo.so" on Android.
            val mappedName = System.mapLibraryName(libName) // libxxx.so
            PluginLog.i("PluginClassLoader", "[$pid] findLibrary by map $libName -> $mappedName")
            return mappedName
        }
        return result
    }

    override fun toString(): String {
        return "PluginClassLoader[${pluginId}]"
    }
}
