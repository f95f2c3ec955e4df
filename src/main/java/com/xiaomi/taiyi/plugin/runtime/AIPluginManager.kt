/*
 * Builds a running plugin chain for an AI config from the resources listed in an AIDetail. First
 * it walks from the requested config up through its parents and turns each level into a
 * PluginProperty: the plugin's apk, its native library directory, the directories of its
 * libraries, and its data and private folders. A missing part stops the walk with an error code.
 * Then it goes from the root down to the requested config. At each level it reuses a loaded plugin
 * from the shared PluginRegistry or builds one (class loader, context, instance) on top of the
 * parent's context, and it attaches the plugin to the service. Creation and destroyPlugin take the
 * same per-id lock.
 */
package com.xiaomi.taiyi.plugin.runtime

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import com.xiaomi.aiservice.configuration.LazyHolder
import com.xiaomi.taiyi.plugin.api.AIContext
import com.xiaomi.taiyi.plugin.api.AIPlugin
import com.xiaomi.taiyi.plugin.api.IPlugin
import com.xiaomi.taiyi.plugin.api.PluginLog
import com.xiaomi.taiyi.plugin.api.PluginProperty
import com.xiaomi.taiyi.plugin.api.dir
import com.xiaomi.taiyi.sdk.base.data.AIConfig
import com.xiaomi.taiyi.sdk.base.data.AIDetail
import com.xiaomi.taiyi.sdk.base.data.AIResource
import com.xiaomi.taiyi.sdk.base.data.ServiceInfo
import com.xiaomi.taiyi.sdk.base.utils.SdkLog
import holder.ValueRef
import app.channel.ProfilerMonitorDbManager
import plugin.PluginClassLoader
import plugin.PluginContext
import plugin.PluginEntry
import java.io.File

/**
 * AI 插件管理类
 */
class AIPluginManager(context: Context) {
    companion object {
       /**
        * Returns the manager kept by sharedHolder. The holder builds it with the lambda below from
        * the context it is given, and the result is cast back to AIPluginManager.
        */
       fun getInstance(context: Context): AIPluginManager {
           return sharedHolder.get(context) as AIPluginManager
       }
       @SuppressLint("StaticFieldLeak")
       private val sharedHolder = LazyHolder { AIPluginManager(it as Context) }
    }

    private val context = context
    /**
     * Registry of plugin entries shared with other code. Entries are keyed by
     * PluginProperty.identifier(id, version), and both creation and destroyPlugin go through it.
     */
    private val pluginCache: PluginRegistry = PluginRegistry.instanceLazy.value
    /**
     * Hands out a lock per plugin id through getOrCreateEntry. createPlugin and destroyPlugin both
     * take it, so the two never work on the same id at once.
     */
    private val cache = ProfilerMonitorDbManager(14)

    /**
     * Returns the plugin for the requested config with code 0, or null with the code of the first
     * failing step. When the requested config has parents, the returned plugin is the last one in
     * the chain, built on top of its parents.
     */
    fun createPlugin(detail: AIDetail, config:AIConfig, service: ServiceInfo):Pair<AIPlugin?, Int> {

        // Holds one (config, property, resources) triple per level. Each level is inserted at
        // index 0, so the root config ends up first.
        val treeList = arrayListOf<Triple<AIConfig, PluginProperty, Map<String, AIResource>>>()
        // This set is emptied at the end of every pass of the walk, so each level's libs list
        // starts empty. Only the second loop fills it.
        var nativeDirs = linkedSetOf<String>()

        var current: AIConfig? = config
        // Builds the triple for a failed level: no property, no resources, just the error code.
        val treeError = fun(code:Int) = Triple<PluginProperty?, Map<String, AIResource>, Int>(null, emptyMap(), code)

        // walk from the requested config up through its parents, building each plugin's property
        while (current != null) {
            val plugin = current.plugin
            val assets = hashMapOf<String, AIResource>()
            // The level fails with 10403 when the config has no plugin or the detail has no
            // resource for the plugin's id.
            val (property, resMap, code) = if (plugin == null || !detail.resources.containsKey(plugin.id)) {
                treeError(10403)
            } else {
                val pluginRes = detail.resources[plugin.id]!!
                assets[plugin.id] = pluginRes
                val id = pluginRes.id
                val ver = pluginRes.version

                // The labelled run lets the loop stop at the first required model that is missing,
                // which yields true and fails the level with 10405. A missing optional model is
                // only logged.
                val lost = run models@{
                    current!!.models.forEach { m ->
                        if (detail.resources.containsKey(m.id)) assets[m.id] = detail.resources[m.id]!!
                        else {
                            if (m.required) return@models true
                            else SdkLog.w("AIPluginManager", "getPluginProperty $current optional model ${m.id} not found!")
                        }
                    }
                    false
                }

                if (lost) {
                    treeError(10405)
                }
                else {
                    // The parent directory of each library found is inserted at the front of libs.
                    // For example, libraries /x/a/liba.so and then /y/b.so give [/y, /x/a].
                    val libs = ArrayList<String>(nativeDirs)
                    val lost = run lib@{
                        current!!.libraries.forEach { l ->
                            if (detail.resources.containsKey(l.id)) {
                                assets[l.id] = detail.resources[l.id]!!
                                try {
                                    val libDir = File(assets[l.id]!!.path).parentFile
                                    libDir?.absolutePath?.let { libs.add(0, it) }
                                } catch (e: Throwable) {
                                    PluginLog.w("AIPluginManager", "getPluginProperty $current library parent error! ${e.message}")
                                    // When File cannot give a parent, the path is cut at its last
                                    // separator. A backslash is used if the path holds one, so
                                    // C:\d\x.so gives C:\d.
                                    try{
                                        val sePath = assets[l.id]!!.path
                                        val sep = if (sePath.contains("\\")) "\\" else "/"
                                        libs.add(0, sePath.substringBeforeLast(sep))
                                    }catch (e:Throwable){
                                        PluginLog.e("AIPluginManager", "getPluginProperty $current library dir parse error! ${e.message}")
                                    }
                                }
                            }
                            else {
                                // A missing required library fails the level with 10404. A missing
                                // optional one is only logged.
                                if (l.required) return@lib true
                                else SdkLog.w("AIPluginManager", "getPluginProperty $current optional library ${l.id} not found!")
                            }
                        }
                        false
                    }
                    if (lost) {
                        treeError(10404)
                    }
                    else {
                        // The resource's own apkPath is used first. Otherwise the first .apk
                        // directly inside the plugin folder is taken. If neither exists, the level
                        // fails with 10010.
                        val path = assets[plugin.id]!!.path
                        var apk = assets[plugin.id]!!.apkPath
                        if (apk.isNullOrEmpty()) {
                            apk = try {
                                File(path).listFiles()?.firstOrNull { it.name.endsWith(".apk") }
                            } catch (e: Exception) {
                                PluginLog.e("AIPluginManager", "getPluginProperty $current apk not found! ${e.message}")
                                null
                            }?.absolutePath
                        }
                        if (apk.isNullOrEmpty()) {
                            treeError(10010)
                        }
                        else {
                            // The resource's libDir is used first. Otherwise the search goes
                            // through the device ABIs in order of preference.
                            var so = assets[plugin.id]!!.libDir
                            if (so.isNullOrEmpty()) {
                                so = try {
                                    // Takes the entry under <path>/lib for the first supported
                                    // ABI of the device, for example lib/arm64-v8a.
                                    File(path).listFiles()?.firstOrNull { it.name == "lib" } ?.listFiles()?.let { dirs ->
                                        Build.SUPPORTED_ABIS.mapNotNull { abi -> dirs.firstOrNull { it.name == abi } }.firstOrNull()
                                    }
                                } catch (e: Throwable) {
                                    PluginLog.w("AIPluginManager", "getPluginProperty $current so not found! ${e.message}")
                                    null
                                } ?.absolutePath
                            }
                            if (so.isNullOrEmpty()) {
                                PluginLog.w("AIPluginManager", "getPluginProperty $current library not found!")

                                // fall back to <plugin>/lib/<abi>, preferring arm64-v8a
                                val sep = File.separator
                                // Picks arm64-v8a when the device supports it, else the first
                                // supported ABI, else arm64-v8a anyway. For a plugin at /p this
                                // gives /p/lib/arm64-v8a, which is kept only if it exists and can
                                // be read; otherwise so becomes an empty string.
                                val abi = if (Build.SUPPORTED_ABIS.contains("arm64-v8a")) "arm64-v8a"
                                else Build.SUPPORTED_ABIS.firstOrNull() ?: "arm64-v8a"
                                val manualPath = "$path${sep}lib${sep}${abi}"

                                so = try {
                                    File(manualPath).run { if (exists() && canRead()) {
                                        PluginLog.iMask("AIPluginManager", "getPluginProperty $current library manually. $manualPath")
                                        manualPath
                                    } else {
                                        PluginLog.wMask("AIPluginManager", "getPluginProperty $current library manually not exist! $manualPath")
                                        ""
                                    } }
                                } catch (e: Throwable) {
                                    PluginLog.wMask("AIPluginManager", "getPluginProperty $current library manually error! ${e.message}")
                                    ""
                                }
                            }
                            // The plugin's own native directory goes in front of its library
                            // directories.
                            if (so.isNotEmpty()) {libs.add(0, so)}

                            // Removes duplicate directories while keeping their order.
                            val nativeArea = LinkedHashSet(libs)
                            // Data goes under taiyi_plugin_data/<id>/<version>, so each version
                            // gets its own folder. Private files go under
                            // taiyi_plugin_persist/<id>, a folder that all versions share.
                            val root = File("${context.filesDir.absolutePath}${File.separator}taiyi_plugin_data")
                            val dataDir = "${root.dir().absolutePath}${File.separator}${id}${File.separator}${ver}"
                            val dataRoot = File(dataDir).dir().absolutePath
                            val privateDirPath = "${context.filesDir.absolutePath}${File.separator}taiyi_plugin_persist"
                            val privateRoot = File(privateDirPath).dir().absolutePath
                            val privatePath = "${privateRoot}${File.separator}${id}"
                            val privateDir = File(privatePath).dir().absolutePath
                            // The id and version come from the plugin resource, not from the
                            // config's plugin id.
                            val info = PluginProperty(id, ver, path, apk, so, nativeArea, dataRoot, privateDir, plugin.entry)
                            Triple(info, assets, 0)
                        }
                    }
                }
            }

            PluginLog.iMask("AIPluginManager", "createPluginTree $current $property $resMap $code")

            // The first level that fails ends the call with its code. At this point nothing has
            // been loaded or locked.
            if (property == null) {
                return Pair(null, code)
            } else {
                // After this level, the walk moves to the config named as parent in
                // detail.configs. It ends when that lookup gives null.
                treeList.add(0, Triple(current, property, resMap))
                current = detail.configs[current.parent]
            }
            nativeDirs = linkedSetOf()
        }

        // Keeps the plugin of the level just handled. The next level uses it as its parent, so
        // after the loop it holds the plugin for the requested config.
        var result: Pair<AIPlugin?, Int> = Pair(null, -1)

        // each plugin inherits the native library dirs of the plugins above it
        nativeDirs = linkedSetOf()
        // The host app's native library directory seeds the chain. Each property appends the
        // directories inherited from above after its own. For example, the root [r1] becomes [r1,
        // app] and its child [c1] becomes [c1, r1, app].
        nativeDirs.add(context.applicationInfo.nativeLibraryDir)
        for ((config, property, pResources) in treeList) {
            property.nativeLibraryDirs.addAll(nativeDirs)
            nativeDirs = LinkedHashSet(property.nativeLibraryDirs)
            val parent = result.first
            // The lock is held across the registry lookup, creation and attach. Every return path
            // in this loop unlocks it.
            val lock = cache.getOrCreateEntry( property.id)
            lock.lock()
            val cacheInfo = pluginCache.plugins[PluginProperty.identifier(property.id, property.version)]
            // A loaded instance already in the registry is reused. It is marked shared, so
            // onAttach is skipped for it.
            var plugin: IPlugin? = if (cacheInfo != null && cacheInfo.isLoaded) cacheInfo.instance() else null
            var shared = false
            val code: Int
            if (plugin == null) {
                // The new plugin's class loader and context hang off the parent plugin's context,
                // or off the host context for the root.
                val parentContext = parent?.getPluginContext()?.self() ?: context
                val resId = property.identifier()
                // A new entry is stored in the registry only after an instance has been made.
                val entry = pluginCache.plugins[resId] ?: PluginEntry()

                val createResult: Pair<IPlugin?, Int> = run create@{
                    if (entry.isLoaded) {
                        val existed = entry.instance()
                        PluginLog.i("PluginManager", "create $resId existed = $existed.")
                        if (existed != null) return@create Pair(existed, 0)
                        PluginLog.w("PluginManager", "create $resId existed but instance is null!")
                    }
                    PluginLog.i("PluginManager", "create $resId for new.")
                    val parentLoader = parentContext.classLoader
                    // The loader, context and instance refs saved in the entry are reused when
                    // present. A new loader always forces a new context and a new instance.
                    var loader = entry.loaderRef?.parent
                    var newLoader = false
                    var stepCode = 0
                    if (loader == null) {
                        val apkFile = File(property.apkPath)
                        val loaderResult: Pair<PluginClassLoader?, Int> = run classLoader@{
                            // Returns 10000 when the apk is missing and 10001 when it cannot be
                            // read.
                            if (!apkFile.exists()) return@classLoader Pair(null, 10000)
                            if (!apkFile.canRead()) return@classLoader Pair(null, 10001)
                            // newer platforms refuse to load code from writable files
                            if (Build.VERSION.SDK_INT >= 34 && apkFile.canWrite()) {
                                try {
                                    PluginLog.w("PluginManager", "createClassLoader $resId readOnly first!")
                                    apkFile.setReadOnly()
                                } catch (e: Exception) {
                                    PluginLog.e("PluginManager", "createClassLoader $resId readOnly err. ${e.message}")
                                }
                                if (apkFile.canWrite()) return@classLoader Pair(null, 10002)
                            }
                            try {
                                // Returns 10003 if the class loader cannot be built.
                                Pair(PluginClassLoader(resId, property, parentLoader), 0)
                            } catch (e: Throwable) {
                                PluginLog.e("PluginManager", "createClassLoader $resId classLoader err. ${e.message}")
                                Pair(null, 10003)
                            }
                        }
                        loader = loaderResult.first
                        stepCode = loaderResult.second
                        PluginLog.i("PluginManager", "create $resId classLoader = $loader code = $stepCode.")
                        if (loader != null) {
                            entry.loaderRef = ValueRef(loader)
                            newLoader = true
                        }
                    }
                    if (loader == null) return@create Pair(null, stepCode)

                    var pluginContext = entry.contextRef?.parent
                    if (newLoader || pluginContext == null) {
                        val contextResult: Pair<PluginContext?, Int> = try {
                            // Returns 10004 if the context cannot be built.
                            Pair(PluginContext(loader, context, parentContext, property, resId), 0)
                        } catch (e: Throwable) {
                            PluginLog.e("PluginManager", "createContext $resId err. ${e.message}")
                            Pair(null, 10004)
                        }
                        pluginContext = contextResult.first
                        stepCode = contextResult.second
                        PluginLog.i("PluginManager", "create $resId context = $pluginContext code = $stepCode.")
                        if (pluginContext != null) {
                            entry.contextRef = ValueRef(pluginContext)
                        }
                    }
                    if (pluginContext == null) return@create Pair(null, stepCode)

                    var instance = entry.pluginRef?.parent
                    if (newLoader || instance == null) {
                        val entryClass = property.entryClass
                        val instanceResult: Pair<IPlugin?, Int> = try {
                            // The entry class needs a no-arg constructor. If the object it makes
                            // is not an IPlugin, the code is 10006. A missing class gives 10005,
                            // and any other error gives 10009.
                            val constructor = loader.loadClass(entryClass).getConstructor()
                            constructor.isAccessible = true
                            val created = constructor.newInstance() as? IPlugin
                            if (created == null) {
                                PluginLog.e("PluginManager", "createInstance $resId class [$entryClass] cast failed!")
                                Pair(null, 10006)
                            } else {
                                Pair(created, 0)
                            }
                        } catch (e: ClassNotFoundException) {
                            PluginLog.e("PluginManager", "createInstance $resId class [$entryClass] not found. ${e.message}")
                            Pair(null, 10005)
                        } catch (e: ClassCastException) {
                            PluginLog.e("PluginManager", "createInstance $resId class [$entryClass] cast failed. ${e.message}")
                            Pair(null, 10006)
                        } catch (e: Throwable) {
                            PluginLog.e("PluginManager", "createInstance $resId err. ${e.message}")
                            Pair(null, 10009)
                        }
                        instance = instanceResult.first
                        stepCode = instanceResult.second
                        PluginLog.i("PluginManager", "create $resId instance = $instance code = $stepCode.")
                        if (instance != null) {
                            try {
                                // onCreate runs before the instance is stored in the entry, so an
                                // instance that throws here is not kept. That case returns 10011.
                                instance.onCreate(pluginContext)
                                entry.pluginRef = ValueRef(instance)
                            } catch (e: Throwable) {
                                PluginLog.e("PluginManager", "create $resId onCreate err. ${e.printStackTrace()}")
                                return@create Pair(null, 10011)
                            }
                        }
                    }
                    if (instance == null) return@create Pair(null, stepCode)
                    // The entry becomes visible in the registry only when the loader, context and
                    // instance all exist.
                    pluginCache.plugins[resId] = entry
                    Pair(instance, stepCode)
                }

                plugin = createResult.first
                // unknown codes are reported as a generic failure
                code = when (val createCode = createResult.second) {
                    0, 10000, 10001, 10002, 10003, 10004, 10005, 10006, 10007, 10010, 10011 -> createCode
                    else -> 10009
                }
            } else {
                shared = true
                code = 0
            }
            SdkLog.i("AIPluginManager", "create ${config.identifier()} $plugin $code")

            if (plugin == null) {
                lock.unlock()
                return Pair(null, code)
            }

            // The plugin must also be an AIPlugin; otherwise the call fails with 10006 after
            // unlocking.
            val owner = plugin as? AIPlugin
            if (owner == null) {
                lock.unlock()
                return Pair(null, 10006)
            }
            try {
                val sdk = owner.sdkName()
                SdkLog.i("AIPluginManager", "create $owner sdk = $sdk")

                // The AI-level onCreate, which receives the context, config, resources, service
                // and parent, runs only when the plugin reports itself destroyed. A live plugin
                // that is reused keeps its state.
                if (owner.isDestroy()) {
                    owner.onCreate(AIContext(owner.getPluginContext(), config, pResources, service), parent)
                }
                // Only a plugin built in this call is attached to the service's package.
                if (!shared){
                    owner.onAttach(service.pack, 0)
                }
            }catch (e:Throwable){
                // Any error in sdkName, onCreate or onAttach ends the call with 10007. The finally
                // block still releases the lock.
                PluginLog.e("AIPluginManager", "create ${config.identifier()} plugin ${property.identifier()} attach err. ${e.message}")
                return Pair(null, 10007)
            }
            finally {
                lock.unlock()
            }
            // This level's plugin becomes the parent for the next level.
            result = Pair(owner, 0)
        }

        return result
    }

    /**
     * Destroys a plugin under the same per-id lock used in createPlugin, so it cannot overlap a
     * creation for that id. The work itself is done by the registry.
     */
    fun destroyPlugin(id: String, version:Long){
        SdkLog.i("AIPluginManager", "AIPluginManager destroy $id $version")
        val lock = cache.getOrCreateEntry(id)
        lock.lock()
        try {
            pluginCache.destroyPlugin(id, version)
        }
        finally {
            lock.unlock()
        }
    }
}
