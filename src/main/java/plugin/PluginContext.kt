/*
 * Gives a plugin its own Context: a ContextThemeWrapper over a parent that swaps in the plugin's
 * class loader, PluginResources and an ApplicationInfo read from its APK. It also supplies
 * directories under the plugin's data paths and a layout inflater carrying PluginInflaterFactory.
 * The init block does all resource setup; if the APK's package info can't be read, the context
 * keeps the parent theme and has no resources or assets.
 */
package plugin

import android.app.Application
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.res.AssetManager
import android.content.res.Resources
import android.view.ContextThemeWrapper
import android.view.LayoutInflater

import app.ContextApplication

import com.xiaomi.taiyi.plugin.api.IPluginContext
import com.xiaomi.taiyi.plugin.api.PluginLog
import com.xiaomi.taiyi.plugin.api.PluginProperty
import com.xiaomi.taiyi.plugin.api.dir

import java.io.File

class PluginContext constructor(

    classLoader: PluginClassLoader,

    host: Context,

    parent: Context,

    override val property: PluginProperty,

    private val pluginId: String,

    ) : ContextThemeWrapper(parent, parent.theme), IPluginContext {

    private val classLoader = classLoader

    private val host = host

    private val packageInfo: PackageInfo?

    private val applicationLazy = lazy { ContextApplication(this) }

    /**
     * Stays null when the APK or its application info can't be read; getResources and getAssets
     * then return null.
     */
    private var resources: PluginResources? = null

    private var inflater: LayoutInflater? = null

    init {
        val mgr = host.packageManager
        val packageInfo = mgr.getPackageArchiveInfo(property.apkPath, 0)
        this.packageInfo = packageInfo
        if (packageInfo == null) {
            PluginLog.w("PluginContext", "$pluginId init packageInfo = null!")
        } else {
            val appInfo = packageInfo.applicationInfo
            if (appInfo == null) {
                PluginLog.w("PluginContext", "$pluginId init appInfo = null!")
            } else {
                // dataDir resolves through the getDataDir override, so the plugin's
                // ApplicationInfo points at property.dataDir rather than the parent's directory.
                appInfo.dataDir = dataDir.absolutePath
                appInfo.sourceDir = property.apkPath
                appInfo.publicSourceDir = property.apkPath
                appInfo.nativeLibraryDir = property.nativeLibraryDir

                val res = mgr.getResourcesForApplication(appInfo)
                val delegate = PluginResources(res, parent.resources)
                resources = delegate
                // Replaces the parent theme passed to the constructor, so theme attributes resolve
                // against the plugin-over-host resources.
                setTheme(delegate.newTheme())
            }
        }
    }

    //region Override Context functions

    override fun application(): Application {
        return applicationLazy.value
    }

    override fun getApplicationContext(): Context {
        return applicationLazy.value
    }

    override fun getApplicationInfo(): ApplicationInfo? = packageInfo?.applicationInfo

    override fun getAssets(): AssetManager? = resources?.assets

    override fun getCacheDir(): File {
        // For a dataDir of "/d/p" this is "/d/p/cache"; code_cache and files below follow the same
        // pattern.
        return File("${property.dataDir}/cache").dir()
    }

    override fun getClassLoader(): ClassLoader = classLoader

    override fun getCodeCacheDir(): File {
        return File("${property.dataDir}/code_cache").dir()
    }

    override fun getDataDir(): File = File(property.dataDir).dir()

    override fun getDir(name: String?, mode: Int): File {
        // A null or empty name gives persistDir itself; any other name gives that subdirectory of
        // persistDir.
        val file = if (name.isNullOrEmpty()) File(property.persistDir) else File(property.persistDir, name)
        return file.dir()
    }

    override fun getFilesDir(): File = File("${property.dataDir}/files").dir()

    override fun getResources(): Resources? = resources

    override fun getSystemService(name: String): Any? {
        if (name != LAYOUT_INFLATER_SERVICE) {
            return super.getSystemService(name)
        }
        // Later requests reuse the first clone, so the factory is installed only once per context.
        inflater?.let {
            return it
        }
        val sysInflater = super.getSystemService(name) as? LayoutInflater
        if (sysInflater == null) {
            PluginLog.w("PluginContext", "$pluginId getSystemService $name = null!")
            return null
        }
        // Cloning binds the inflater to this context, so inflated views get the plugin's resources
        // and class loader. The clone carries over the parent's factories, hence the check before
        // setting this one. Setting factory2 also sets factory.
        val cloned = sysInflater.cloneInContext(this)
        // The factory keeps the uncloned system inflater so it can pass tags it can't resolve to
        // that inflater's own factories.
        val selfFactory = PluginInflaterFactory(pluginId, this, sysInflater)
        if (cloned.factory2 !is PluginInflaterFactory) {
            cloned.factory2 = selfFactory
        }
        inflater = cloned
        return cloned
    }

    //endregion

    //region IPluginContext impl

    override fun host(): Context = host

    override fun self(): Context = this

    //endregion

    override fun toString(): String {
        return "PluginContext[${pluginId}]"
    }
}
