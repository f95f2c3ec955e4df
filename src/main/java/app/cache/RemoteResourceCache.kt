/*
 * Caches RemoteResource by id over a DAO, keeping only the highest version per id. getResource
 * reads single rows lazily until loadAll has copied every row, after which misses are final.
 * Unlike the local caches there is no OTA sync step.
 */
package app.cache

import ai.runtime.Logger
import android.content.Context
import app.resource.RemoteResource
import com.xiaomi.aiservice.configuration.db.AIDatabase

class RemoteResourceCache constructor(private val context: Context) {

    private val dao = lazy { AIDatabase.dbMigration.getDatabase(context).getResourceDao() }
    private val resourceMap = HashMap<String, RemoteResource>()

    @Volatile
    var allLoaded = false

    @Synchronized
    fun addResource(resource: RemoteResource, persist: Boolean) {
        val cacheResource = resourceMap[resource.id]
        // Example: cached version 2 blocks an incoming 2 or 1; an incoming 3 replaces it and, with
        // persist, is written.
        if (cacheResource != null && cacheResource.version >= resource.version) {
            Logger.info(TAG, "add $resource conflict with $cacheResource.")
            return
        }

        resourceMap[resource.id] = resource

        if (!persist) {
            return
        }

        dao.value.addResource(resource)
    }

    @Synchronized
    fun getResource(id: String): RemoteResource? {
        // An id missing from the database is queried again on each call until allLoaded is set.
        if (resourceMap[id] == null && !allLoaded) {
            dao.value.getResource(id)?.let {
                addResource(it, false)
            }

        }

        return resourceMap[id]
    }

    @Synchronized
    fun loadAll() {
        if (allLoaded) {
            return
        }

        dao.value.listAllData().forEach {
            addResource(it, false)
        }

        allLoaded = true
    }

    companion object {
        private const val TAG = "RemoteResourceCache"
    }
}
