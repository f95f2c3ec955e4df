/*
 * Loads AI configs and locally installed resources from the directory given by
 * AiEnvironment.modelDir. Configs come from separate JSON files in a config subdirectory and from
 * a single ai_configs.json array. Both sources append to the shared configs list. Resources are
 * found by walking type, id and version directories and are grouped by resource id. getResources
 * runs that scan once, for plugin, model and library types in that order, and then serves the
 * cached map.
 */
package app.cache

import com.xiaomi.aiservice.configuration.base.ResScheme
import com.xiaomi.aiservice.configuration.base.ResType
import com.xiaomi.taiyi.sdk.base.data.AIConfig
import java.io.File
import org.json.JSONArray
import ai.resource.LocalResource
import ai.resource.FileResource
import ai.resource.PathResource
import ai.resource.PluginResource
import ai.runtime.AiEnvironment
import ai.runtime.Logger
import app.util.FloatingActivityHelper.Companion.getTotalSize

class SystemPartition {

    var resourcesLoaded = false
    /**
     * Each id maps to one entry per usable version directory, in the order listFiles returned
     * them. An id gets a key only after one of its versions yields a resource.
     */
    private val resources = HashMap<String, ArrayList<LocalResource>>() // resource id -> version list
    var configsLoaded = false
    val configs = ArrayList<AIConfig>()

    // Reads every *.json config from the config dir under the model dir.
    fun readConfigsFromDir() {
        val configDir = File("${AiEnvironment.modelDir}${File.separator}config")
        if (!configDir.exists()) {
            Logger.warn("readConfigsFromConfigDir not exist.")
            return
        }

        val files = configDir.listFiles()
        if (files.isNullOrEmpty()) {
            Logger.warn("readConfigsFromConfigDir empty.")
            return
        }

        // Entries that are not files, or whose names lack the .json suffix, are skipped. A file
        // that AIConfig.fromJson turns into null adds nothing.
        for (file in files) {
            if (!file.isFile) {
                continue
            }

            if (!file.name.endsWith(".json")) {
                continue
            }
            Logger.info(TAG, "readConfigsFromConfigDir ${file.name}")

            val json = file.readText()
            val config = AIConfig.fromJson(json)
            if (config != null) {
                configs.add(config)
            }
        }
    }

    // Scans <modelDir>/<type dir>/<resource id>/<version> and collects the resources found.
    fun readResourcesFromDir(type: ResType) {
        val typeDir = File("${AiEnvironment.modelDir}/${type.dirName()}")
        if (!typeDir.exists()) {
            Logger.warn(TAG, "readResourceFromFile $type not exist.")
            return
        }

        val resourceDirs = typeDir.listFiles()
        if (resourceDirs.isNullOrEmpty()) {
            Logger.warn(TAG, "readResourceFromFile $type no id.")
            return
        }

        // Resource dirs, named by resource id.
        for (resourceDir in resourceDirs) {
            val resourceId = resourceDir.name
            // An id already collected, even under an earlier type, is skipped whole. With the
            // order used in getResources, a plugin id therefore shadows a model or library
            // directory of the same name.
            if (resources.containsKey(resourceId)) {
                Logger.debug(TAG, "readResourceFromFile $type $resourceId already exist.")
                continue
            }

            // Version dirs, named by a numeric version.
            val versionDirs = resourceDir.listFiles()
            if (versionDirs.isNullOrEmpty()) {
                Logger.warn(TAG, "readResourceFromFile $type $resourceId no version.")
                continue
            }

            for (versionDir in versionDirs) {
                // A name such as 12 gives version 12, while v12 or 1.2 is logged and skipped.
                val version = versionDir.name.toLongOrNull()
                if (version == null) {
                    Logger.error(TAG, "readResourceFromFile $type $resourceId ${versionDir.name} invalid.")
                    continue
                }

                // The run block returns null to drop this version, or returns the configured
                // resource to keep it.
                val resource = when (type) {
                    ResType.PLUGIN -> PluginResource()
                    ResType.LIBRARY, ResType.FILE -> FileResource()
                    ResType.MODEL -> PathResource()
                }.run {
                    this.resourceId = resourceId
                    this.version = version
                    this.type = type
                    scheme = ResScheme.SYSTEM

                    if (this is FileResource) {
                        val files = versionDir.listFiles()
                        // Only the first listed entry is used as the file, so any further entries
                        // in the version directory are ignored.
                        val file = files?.firstOrNull()

                        if (file == null) {
                            Logger.error(TAG, "readResourceFromFile $type $resourceId ${versionDir.name} no file.")
                            return@run null
                        }

                        filePath = file.absolutePath
                        fileName = file.name
                        fileSize = file.length()
                    } else if (this is PathResource) {
                        // The version dir itself is the resource path.
                        path = versionDir.absolutePath
                        // The size is set before the emptiness check, so every PathResource that
                        // is kept carries it, including the wrapped case.
                        cachedSize = getTotalSize(path)

                        val versionChildren = versionDir.listFiles()
                        if (versionChildren.isNullOrEmpty()) {
                            Logger.error(TAG, "readResourceFromFile $type $resourceId ${versionDir.name} no file.")
                            return@run null
                        }

                        val file = versionChildren.first()
                        // For example, a version directory holding just one file that ends in the
                        // plugin or model suffix returns here. A plugin in that form therefore
                        // gets no apkPath or packageName.
                        if (versionChildren.size == 1 && (file.name.endsWith(ResType.PLUGIN.suffix) || file.name.endsWith(
                                ResType.MODEL.suffix
                            ))
                        ) {
                            // A single plugin or model file: the resource is wrapped.
                            this.unwrapped = false
                            Logger.info(TAG, "readResourceFromFile $type $resourceId ${versionDir.name} wrapped")
                            return@run this
                        }

                        if (this is PluginResource) {
                            // The first .apk entry gives apkPath; with no such entry it becomes an
                            // empty string before parsePackageName runs.
                            apkPath = versionDir.listFiles()?.firstOrNull { it.name.endsWith(".apk") }?.absolutePath ?: ""
                            packageName = parsePackageName()
                        }
                    }

                    Logger.info(TAG, "readResourceFromFile $type $resourceId ${versionDir.name} $this")
                    this
                }
                if (resource != null) {
                    resources.getOrPut(resourceId) { ArrayList() }.add(resource)
                }
            }
        }
    }

    // Reads ai_configs.json from the model dir.
    fun readGlobalConfigs() {
        val configFile = File("${AiEnvironment.modelDir}${File.separator}ai_configs.json")
        if (!configFile.exists()) {
            Logger.verbose(TAG, "readConfigsFromGlobalFile ai_configs.json not exist.")
            return
        }

        val json = configFile.readText()
        if (json.isEmpty()) {
            Logger.info(TAG, "readConfigsFromGlobalFile ai_configs.json is empty.")
            return
        }

        // Array elements that are not objects are skipped. A parse error ends the loop, but
        // configs added before it stay in the list.
        try {
            val jsonArray = JSONArray(json)
            for (i in 0 until jsonArray.length()) {
                val jsonObject = jsonArray.optJSONObject(i) ?: continue
                val config = AIConfig.fromJson(jsonObject.toString())
                if (config != null) {
                    configs.add(config)
                }
            }
        } catch (t: Throwable) {
            Logger.info(TAG, "readConfigsFromGlobalFile ai_configs.json parse failed. ${t.message}")
        }
    }

    /**
     * Synchronized so that concurrent first calls scan only once. Later calls return a new outer
     * list that holds the same per-id version lists.
     */
    @Synchronized
    fun getResources(): List<ArrayList<LocalResource>> {
        if (resourcesLoaded) {
            return resources.values.toList()
        }

        readResourcesFromDir(ResType.PLUGIN)
        readResourcesFromDir(ResType.MODEL)
        readResourcesFromDir(ResType.LIBRARY)
        // If resourcesLoaded is set back to false from outside, the next call rescans, but ids
        // already in the map are skipped rather than reread.
        resourcesLoaded = true

        return resources.values.toList()
    }

    companion object {
        private const val TAG = "SystemPartition"
    }
}
