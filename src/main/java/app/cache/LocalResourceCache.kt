/*
 * Caches LocalResource objects per resourceId as a list of versions, backed by a DAO, and fills it
 * lazily like the config cache. The first lookup that reaches the database triggers syncFromOta
 * once per instance, which, after an OTA version change, deletes SYSTEM-scheme rows and re-adds
 * the partition's resources with persistence. addResource keeps one entry per id and version,
 * preferring an unwrapped copy over a wrapped one. Lookups pick from the in-memory list, so the
 * map decides which versions are visible.
 */
package app.cache

import ai.resource.LocalResource
import ai.runtime.Logger
import android.content.Context
import app.storage.dao.LocalResourceEntity
import com.xiaomi.aiservice.configuration.db.AIDatabase
import com.xiaomi.aiservice.configuration.AIConfigManager
import com.xiaomi.aiservice.configuration.base.ResScheme

class LocalResourceCache constructor(private val context: Context, private val partition: SystemPartition) {

    val dao = lazy { AIDatabase.dbMigration.getDatabase(context).getLocalResourceDao() }
    /**
     * Each list holds at most one resource per version; different versions of an id sit side by
     * side.
     */
    val resourceMap = HashMap<String, MutableList<LocalResource>>()

    @Volatile
    var allLoaded = false
    @Volatile
    private var systemSynced = false

    @Synchronized
    fun syncFromOta() {
        if (systemSynced) {
            return
        }
        val manager = AIConfigManager.shared.get(context)
        if (manager.isOtaVersionChanged()) {
            // 将系统分区的 resource 写入数据库
            Logger.warn(TAG, "sync by ota changed delete system partition resources.")
            // Only SYSTEM-scheme rows are deleted; resources with other schemes stay in the
            // database.
            dao.value.deleteSystemResources(ResScheme.SYSTEM)

            Logger.warn(TAG, "sync by ota changed read system partition resources.")
            // The partition's resources come back in groups, flattened here and written one by one
            // with persist enabled.
            partition.getResources().flatten().forEach { addResource(it, true) }
            Logger.warn(TAG, "sync by ota changed complete")
        }
        systemSynced = true
    }

    @Synchronized
    fun addResource(resource: LocalResource, persist: Boolean) {
        val resourceList = resourceMap[resource.resourceId]
            ?: ArrayList<LocalResource>().also {
                resourceMap[resource.resourceId] = it
            }

        val cacheResource = resourceList.find { it.version == resource.version }
        // A same-version entry is replaced only when the cached copy is wrapped and the new one is
        // unwrapped. Example: cached v5 unwrapped=false, new v5 unwrapped=true replaces it; every
        // other v5 pair keeps the cached copy; a v6 is simply appended.
        if (cacheResource != null && (cacheResource.unwrapped || !resource.unwrapped)) {
            Logger.debug(TAG, "add $resource conflict with $cacheResource.")
            return
        }

        if (cacheResource != null) {
            resourceList.remove(cacheResource)
        }
        resourceList.add(resource)

        if (!persist) {
            return
        }

        val entity = LocalResourceEntity(
            resource.resourceId,
            resource.version,
            resource.type,
            resource.scheme,
            resource.unwrapped
        )
        entity.jsonSource = resource.toJson().toString()
        dao.value.addResource(entity)
    }

    @Synchronized
    fun getResourceByVersion(resourceId: String, version: Long): LocalResource? {
        var resourceList = resourceMap[resourceId]
        // The database is consulted only when the id has no list at all; if the id is cached but
        // lacks this version, the result is null without a query.
        if (resourceList == null && !allLoaded) {
            syncFromOta()

            val entity = dao.value.getByVersion(resourceId, version)
            if (entity != null) {
                addResource(entity.toEntity(), false)
            }
            resourceList = resourceMap[resourceId]
        }

        return resourceList?.find { it.version == version }
    }

    @Synchronized
    fun getLatestResource(resourceId: String): LocalResource? {
        var resourceList = resourceMap[resourceId]
        if (resourceList == null && !allLoaded) {
            syncFromOta()

            val entity = dao.value.getLatestById(resourceId)
            if (entity != null) {
                addResource(entity.toEntity(), false)
            }
            resourceList = resourceMap[resourceId]
        }

        // Latest among cached versions only: once an id has a list, newer database rows stay
        // unseen until loadAll adds them; null for an unknown id.
        return resourceList?.maxByOrNull { it.version }
    }

    @Synchronized
    fun loadAll() {
        if (allLoaded) {
            return
        }

        syncFromOta()

        val entities = dao.value.listAllData()
        entities.forEach { addResource(it.toEntity(), false) }
        allLoaded = true
    }

    /**
     * Works on the database row directly, bypassing resourceMap, and does nothing when no row
     * matches the id and version; the time is wall-clock milliseconds.
     */
    fun recordProcessTime(resourceId: String, version: Long) {
        val entity = dao.value.getByVersion(
            resourceId,
            version
        )
        if (entity == null) {
            return
        }

        Logger.debug(TAG, "recordProcessTime $resourceId $version")
        entity.processTime = System.currentTimeMillis()
        dao.value.addResource(entity)
    }

    companion object {
        private const val TAG = "LocalResourceCache"
    }
}
