/*
 * Resolves which AI configuration serves an API call and works out which local and remote
 * resources it needs. The config, local-resource and remote-resource caches are built lazily.
 * getAIConfig picks a config, either by explicit id or from findConfigsByApi, and
 * collectStatistics walks it through statisticsConfigResources, statisticsAtomConfig and
 * statisticsResource into one Statistics object. createAIDetail turns the chosen config and its
 * statistics into an AIDetail, looks up the serving process and writes results into the request
 * body. The config and local-resource caches are locked on their own instances while they are
 * loaded and read in bulk.
 */
package com.xiaomi.aiservice.configuration

import android.content.Context
import ai.resource.LocalResource
import ai.runtime.AiEnvironment
import ai.runtime.Logger
import androidx.room.util.performBlocking
import app.ai.task.ServiceProvider
import app.cache.AIConfigCache
import app.cache.LocalResourceCache
import app.cache.RemoteResourceCache
import app.cache.Statistics
import app.storage.dao.AiConfigEntity
import com.xiaomi.aiservice.configuration.record.AIRecord
import app.download.AtomicFutureHelper
import com.xiaomi.aiservice.configuration.base.ResScheme
import com.xiaomi.aiservice.configuration.process.ProcessInfo
import com.xiaomi.aiservice.configuration.process.ProcessList
import com.xiaomi.aiservice.configuration.record.UpdateRecord
import com.xiaomi.taiyi.sdk.base.data.AIConfig
import com.xiaomi.taiyi.sdk.base.data.AIDetail
import com.xiaomi.taiyi.sdk.base.data.AIRes
import com.xiaomi.taiyi.sdk.base.data.AIResource
import com.xiaomi.taiyi.sdk.base.data.ServiceInfo
import com.xiaomi.taiyi.sdk.transfer.data.AIBody
import com.xiaomi.taiyi.sdk.transfer.data.AIRequest
import comparator.ConfigComparator
import download.ConfigResourceOps
import java.util.concurrent.ConcurrentHashMap

/**
 * AI Config Manager - coordinates configuration and resources
 */
class AIConfigManager(@JvmField val context: Context) {
    /**
     * The saved record is cast as nullable, and both version checks below handle its absence; the
     * current record is cast as non-null.
     */
    val savedRecord = lazy { ServiceProvider(10).invoke() as AIRecord? }
    val currentRecord = lazy { ServiceProvider(9).invoke() as AIRecord }

    /**
     * Marked volatile so a write from one thread is visible to reads on other threads.
     */
    @Volatile
    var ready = false
    @JvmField
    val lazySettings = lazy(ServiceProvider(11))
    val remoteStore = lazy { ConfigFactory(this, 0).invoke() as RemoteResourceCache }
    val localResources = lazy { ConfigFactory(this, 1).invoke() as LocalResourceCache }
    val configStore = lazy { ConfigFactory(this, 2).invoke() as AIConfigCache }
    /**
     * Concurrent set read by findServiceInfo: a process whose id starts with "stub" matches on
     * that rule alone unless its id is in this set.
     */
    val allowedStubIds = ConcurrentHashMap.newKeySet<String>()

    /**
     * Locks the cache instance so reloading and reading resourceMap happen together; the map's
     * per-id collections are flattened into one list.
     */
    fun getLocalResources(): List<LocalResource> {
        return synchronized(localResources.value) {
            localResources.value.loadAll()
            localResources.value.resourceMap.values.flatten()
        }
    }

    /**
     * With no saved record the saved value is null, so this reports a change unless the current
     * otaVersion is also null.
     */
    fun isOtaVersionChanged(): Boolean {
        val saved = savedRecord.value?.otaVersion
        return saved != currentRecord.value.otaVersion
    }

    fun isAppVersionChanged(): Boolean {
        // A missing saved record always counts as an app version change.
        val saved = savedRecord.value ?: return true
        return saved.appVersionCode != currentRecord.value.appVersionCode
                || saved.appVersionName != currentRecord.value.appVersionName
    }

    /**
     * One Statistics object is shared across all configs, so a resource id or config name already
     * counted is skipped by the helpers below.
     */
    fun statisticsAllConfigs(): Statistics {
        val allConfigs = configStore.value.listConfigs(true)
        val statistics = Statistics()
        allConfigs.forEach { config ->
            statisticsConfigResources(statistics, config)
        }
        return statistics
    }

    /**
     * Uses the exact version if present, otherwise the latest local one, otherwise adds nothing.
     * Only resources with unwrapped false are queued, once per id and version. Example: res "a"
     * version 3 is missing and local latest is a wrapped version 2, so version 2 is added once.
     */
    fun addPendingResource(res: AIRes, pending: ArrayList<LocalResource>) {
        val spec = localResources.value.getResourceByVersion(res.id, res.version)
        val used = spec ?: localResources.value.getLatestResource(res.id) ?: return
        if (!used.unwrapped) {
            val pendingObj = pending.firstOrNull { it.resourceId == used.resourceId && it.version == used.version }
            if (pendingObj != null) {
                return
            }
            pending.add(used)
        }
    }

    /**
     * Walks plugin, libraries and models of every listed config; the shared list deduplicates
     * resources across configs.
     */
    fun collectRequiredResources(): ArrayList<LocalResource> {
        val allConfigs = configStore.value.listConfigs(true)
        val pending = ArrayList<LocalResource>()
        allConfigs.forEach { config ->
            config.plugin?.let { addPendingResource(it, pending) }
            config.libraries.forEach { addPendingResource(it, pending) }
            config.models.forEach { addPendingResource(it, pending) }
        }
        return pending
    }

    fun collectStatistics(config: AIConfig): Statistics {
        val statistics = Statistics()
        statisticsConfigResources(statistics, config)
        Logger.verbose("AIConfigurations", "statistics $config: $statistics")
        return statistics
    }

    /**
     * A filter config records itself and then resolves each listed api through getAIConfig,
     * merging each child's own Statistics. A self-reference, a missing child or a child that is
     * itself a filter sets a code and returns from the whole method; children merged before that
     * stay merged.
     */
    fun statisticsConfigResources(statistics: Statistics, config: AIConfig) {
        val tag = "AIConfigurations"
        if (config.isFilter()) {
            statistics.configMap[config.name] = config
            config.filter.forEach statistics@{ innerApi ->
                if (innerApi == config.api) {
                    Logger.info(tag, "deepStatisticsResources skip filter $config by self loop!")
                    statistics.updateCode(10424)
                    return
                }
                val (innerConfig, innerStatistics) = getAIConfig(innerApi)
                when {
                    innerConfig == null -> {
                        statistics.updateCode(10402)
                        Logger.info(tag, "deepStatisticsResources skip filter $config by child $innerApi not found!")
                        return
                    }
                    innerConfig.isFilter() -> {
                        Logger.info(tag, "deepStatisticsResources skip filter $config by child $innerApi not atom!")
                        statistics.updateCode(10424)
                        return
                    }
                    else -> {
                        statistics.merge(innerStatistics)
                    }
                }
            }
        } else {
            statisticsAtomConfig(statistics, config)
        }
    }

    /**
     * The name check runs first, so a parent chain that loops back to a counted name stops here.
     * The config is recorded before the disabled check, so a disabled config appears in configMap
     * but adds no resources.
     */
    fun statisticsAtomConfig(statistics: Statistics, config: AIConfig) {
        val tag = "AIConfigurations"
        if (statistics.configMap.containsKey(config.name)) {
            return
        }
        statistics.configMap[config.name] = config
        if (config.disabled) {
            Logger.info(tag, "deepStatisticsAtomResources disabled for $config")
            return
        }
        if (config.isFilter()) {
            Logger.info(tag, "deepStatisticsAtomResources skip filter config for $config")
            return
        }
        val plugin = config.plugin
        if (plugin == null) {
            Logger.info(tag, "deepStatisticsAtomResources empty plugin for $config")
            return
        }
        // The plugin is always counted as required, while models and libraries use their own flag.
        statisticsResource(plugin.id, plugin.version, true, statistics)
        config.models.forEach { model ->
            statisticsResource(model.id, model.version, model.required, statistics)
        }
        config.libraries.forEach { library ->
            statisticsResource(library.id, library.version, library.required, statistics)
        }
        // Parents are followed recursively into the same Statistics. A missing parent sets a code,
        // but resources already counted stay.
        val parent = config.parent
        if (!parent.isNullOrEmpty()) {
            val parentConfig = configStore.value.getConfig(parent)
            if (parentConfig == null) {
                statistics.updateCode(10427)
            } else {
                statisticsAtomConfig(statistics, parentConfig)
            }
        }
    }

    /**
     * An id already counted, locally or remotely, is skipped, so shared resources are added once.
     */
    fun statisticsResource(id: String, version: Long, required: Boolean, statistics: Statistics) {
        if (statistics.resourceMap.containsKey(id) || statistics.remoteMap.containsKey(id)) {
            return
        }
        val specVersion = localResources.value.getResourceByVersion(id, version)
        val latest = localResources.value.getLatestResource(id)
        val remote = remoteStore.value.getResource(id)
        // Prefers the exact requested version and falls back to the latest local copy.
        val valid = specVersion ?: latest
        if (valid != null) {
            // Warns when the exact version is missing or is not the latest local one.
            if (specVersion?.version != latest?.version) {
                Logger.warn("AIConfigurations",
                    "statisticsResource $id version not match." +
                            "spec vs latest: $specVersion vs $latest")
            }
            val latestVersion = latest ?: valid
            statistics.resourceMap[id] = valid
            statistics.localSize += valid.getSize()
            statistics.totalSize += valid.getSize()
            statistics.updateScheme(valid.scheme)
            if (!valid.unwrapped) {
                Logger.warn("AIConfigurations", "statisticsResource $valid wrapped")
                statistics.resourceUnwrapped = false
            }
            // A download is counted only when the remote copy is newer than the newest local one.
            // Example: exact version 3 and latest 5 are local; remote 6 > 5, so 3 goes in
            // resourceMap and 6 in remoteMap; with remote 5 nothing is downloaded.
            if (remote != null && remote.version > latestVersion.version) {
                statistics.remoteMap[id] = remote
                statistics.downloadSize += remote.fileSize
                statistics.totalSize += remote.fileSize
                Logger.debug("AIConfigurations", "statisticsResource ${remote.cacheKey()} remote need update")
                statistics.updateDownloadType(2)
            }
            return
        }
        // With no local copy, a required resource sets download type 1, otherwise 2.
        if (required) {
            Logger.warn("AIConfigurations", "statisticsResource $id $version required but not found!")
            statistics.updateDownloadType(1)
        } else {
            Logger.warn("AIConfigurations", "statisticsResource $id $version not required need update!")
            statistics.updateDownloadType(2)
        }
        // The scheme of a missing resource comes from the remote entry's share flag.
        if (remote != null) {
            statistics.remoteMap[id] = remote
            statistics.downloadSize += remote.fileSize
            statistics.totalSize += remote.fileSize
            statistics.updateScheme(if (remote.share) ResScheme.SHARED else ResScheme.SANDBOX)
            return
        }
        if (UpdateRecord.neverUpdate()) {
            statistics.updateCode(10602)
        }
    }

    /**
     * While the cache is not fully loaded, it is synced and the rows for this api are read from
     * the database and added, all under the cache lock. If fromJson returns null, the !! throws.
     */
    fun findConfigsByApi(api: String): List<AIConfig> {
        var allConfigs = synchronized(configStore.value) {
            val store = configStore.value
            if (!store.allLoaded) {
                store.syncFromOta()
                val query = ConfigResourceOps(api, 1)
                (performBlocking(store.dao.value.db, true, false, query) as List<AiConfigEntity>).forEach {
                    val aiConfig = AIConfig.fromJson(it.jsonSource)!!
                    store.addConfig(aiConfig, false, it.origin)
                }
            }
            store.configMap.values.filter { config -> config.api == api }
        }
        // Sorting happens outside the lock; the resulting order decides which config getAIConfig
        // tries first.
        allConfigs = allConfigs.sortedWith(ConfigComparator(9))
        return allConfigs
    }

    /**
     * Find AI config by API
     * @param api API name to search for
     * @param configId Optional specific config ID
     * @return Triple of (config, statistics, warning code)
     */
    fun getAIConfig(api: String, configId: String? = null): Triple<AIConfig?, Statistics, Int> {
        // With a config id, only that config is considered; an unknown id gives an empty list
        // rather than a search by api.
        val configs = if (!configId.isNullOrEmpty()) {
            mutableListOf<AIConfig>().apply {
                configStore.value.getConfig(configId)?.let { add(it) }
            }
        } else findConfigsByApi(api)
        Logger.verbose("AIConfigurations", "getAIConfig $api:$configId -> $configs")
        // With no candidates, the returned config is null; the code depends on
        // UpdateRecord.neverUpdate and checkCtaAgreed, and is 0 otherwise.
        if (configs.isEmpty()) {
            val defaultCode = if (UpdateRecord.neverUpdate()) {
                if (AtomicFutureHelper.checkCtaAgreed()) 10602 else 10900
            } else {
                0
            }
            return Triple(null, Statistics().let { it.updateCode(defaultCode); it }, defaultCode)
        }
        val firstConfig = configs.first()
        val firstStatistics = collectStatistics(firstConfig)
        // A single candidate is returned even if it is disabled.
        if (configs.size == 1) {
            return Triple(firstConfig, firstStatistics, firstStatistics.code)
        }
        var fallbackConfig: AIConfig? = null
        var fallbackStatistics: Statistics? = null
        // Returns the first enabled config whose download type is not 1, otherwise the first
        // enabled one, otherwise the first. Example: [A disabled, B type 1, C type 2] gives C; if
        // C is also type 1, B. Index 0 reuses firstStatistics.
        for ((index, config) in configs.withIndex()) {
            if (!config.disabled) {
                val statistics = if (index == 0) firstStatistics else collectStatistics(config)
                if (statistics.downloadType != 1) {
                    return Triple(config, statistics, statistics.code)
                }
                if (fallbackConfig == null) {
                    Logger.warn("AIConfigurations", "getAIConfig $api use first enabled! $fallbackConfig")
                    fallbackConfig = config
                    fallbackStatistics = statistics
                }
            }
        }
        return if (fallbackConfig == null || fallbackStatistics == null) {
            Triple(firstConfig, firstStatistics, firstStatistics.code)
        } else {
            Triple(fallbackConfig, fallbackStatistics, fallbackStatistics.code)
        }
    }

    /**
     * Create AIDetail from config and request
     */
    fun createAIDetail(api: String, request: AIRequest, body: AIBody, configId: String? = null): Triple<AIDetail?, Statistics, Int> {
        val (config, statistics, code) = getAIConfig(api, configId)
        if (config == null) {
            return Triple(null, statistics, code)
        }
        // Only locally resolved resources from resourceMap become AIResources, keyed by resource
        // id; remote-only ones are left out.
        val detail = AIDetail(config.api).apply {
            this.name = config.name
            this.config = config
            this.configs = statistics.configMap
            statistics.resourceMap.values.forEach { resource ->
                resources[resource.resourceId] = AIResource(resource.resourceId, resource.version, resource.getPath(),
                    resource.type.name)
                        .also { it.jsonSource = resource.toJson().toString() }
            }
            this.code = statistics.code
            // Internal access is allowed for the SYSTEM scheme, for SHARED when AI is enabled, or
            // when the caller's package name equals the base path.
            this.allowInternal = statistics.scheme == ResScheme.SYSTEM ||
                    (AiEnvironment.isAiEnabled() && statistics.scheme == ResScheme.SHARED) ||
                    request.headers.packageName == AiEnvironment.getBasePath()
        }
        val internalDetail = detail
        internalDetail.result = body
        internalDetail.service = findServiceInfo(api, config.name)
        internalDetail.fill(body)
        statistics.fillBody(body)
        // Availability requires an enabled config and a zero code.
        body.putBoolean("ai_available", !config.disabled && code == 0)
        return Triple(internalDetail, statistics, code)
    }

    /**
     * Takes the first process in list order that serves the api, lists the name, or has a "stub"
     * id not in allowedStubIds. An earlier matching stub therefore wins over a later exact match;
     * with no match the default process is used.
     */
    fun findServiceInfo(api: String, name: String): ServiceInfo {
        val processList = ProcessList.get(context).processes
        val strictProcess = processList.firstOrNull { process ->
            process.apiList.contains(api) || process.nameList.contains(name) ||
                    (process.id.startsWith("stub") && !allowedStubIds.contains(process.id))
        }
        return (strictProcess ?: ProcessInfo.default()).getServiceInfo(context)
    }

    /**
     * The shared holder builds a manager from the Context it is given.
     */
    companion object {
        @JvmField
        val shared = LazyHolder { AIConfigManager(it as Context) }
    }
}
