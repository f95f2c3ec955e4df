/*
 * Keeps an in-memory map of AIConfig by name, backed by a database DAO, and fills it lazily: by
 * name in getConfig, or all rows at once in loadAll. Before either reads the database, syncFromOta
 * runs once per instance; when the OTA version changed it deletes the system-partition rows and
 * rewrites them from SystemPartition. addConfig is the single entry point into the map and keeps
 * only the highest version per name. Every public method is synchronized on the instance, so the
 * nested calls run under the lock already held.
 */
package app.cache

import ai.runtime.Logger
import android.content.Context
import app.storage.dao.AiConfigEntity
import com.xiaomi.aiservice.configuration.db.AIDatabase
import com.xiaomi.aiservice.configuration.AIConfigManager
import com.xiaomi.taiyi.sdk.base.data.AIConfig

class AIConfigCache constructor(private val context: Context, private val partition: SystemPartition) {

    val dao = lazy { AIDatabase.dbMigration.getDatabase(context).getAiConfigDao() }
    val configMap = HashMap<String, AIConfig>()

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
            // 将系统分区的 config 写入数据库
            Logger.warn(TAG, "sync by ota changed delete system partition configs.")
            // Old system rows are removed first so that configs no longer shipped in the partition
            // do not survive in the database.
            dao.value.deleteSystemPartition()

            Logger.warn(TAG, "sync by ota changed read system partition configs.")
            // Locking the shared partition makes the directory and global reads happen once, with
            // configsLoaded visible to other users of the same object.
            val configs = synchronized(partition) {
                if (!partition.configsLoaded) {
                    partition.readConfigsFromDir()
                    partition.readGlobalConfigs()
                    partition.configsLoaded = true
                }
                partition.configs
            }
            // Partition code 1 is stored on each written row; a config that loses the version
            // check is neither cached nor written.
            configs.forEach { addConfig(it, true, 1) }
            Logger.warn(TAG, "sync by ota changed complete")
        }
        systemSynced = true
    }

    @Synchronized
    fun addConfig(config: AIConfig, persist: Boolean, partition: Int) {
        val cacheConfig = configMap[config.name]
        // Example: cached version 3 with incoming 3 or 2 is ignored; incoming 4 replaces it.
        if (cacheConfig != null && cacheConfig.version >= config.version) {
            Logger.debug(TAG, "add $config conflict with $cacheConfig.")
            return
        }

        configMap[config.name] = config

        // Callers loading from the database pass false so rows are not written back.
        if (!persist) {
            return
        }

        val entity = AiConfigEntity(config.api, config.name, config.version, config.disabled)
        entity.jsonSource = config.jsonSource
        entity.partition = partition
        dao.value.addConfig(entity)
    }

    @Synchronized
    fun listConfigs(enabledOnly: Boolean): ArrayList<AIConfig> {
        loadAll()
        val configs = ArrayList<AIConfig>()
        for (config in configMap.values) {
            if (enabledOnly && config.disabled) {
                continue
            }

            configs.add(config)
        }

        return configs
    }

    @Synchronized
    fun getConfig(name: String): AIConfig? {
        // A name absent from the database stays null here and is queried again on every call until
        // loadAll finishes.
        if (configMap[name] == null && !allLoaded) {
            syncFromOta()

            val entity = dao.value.getConfig(name)
            if (entity != null) {
                val config = AIConfig.fromJson(entity.jsonSource)!!
                addConfig(config, false, entity.partition)
            }
        }

        return configMap[name]
    }

    @Synchronized
    fun loadAll() {
        if (allLoaded) {
            return
        }

        syncFromOta()

        val entities = dao.value.listAllData()
        for (e in entities) {
            val config = AIConfig.fromJson(e.jsonSource)!!
            addConfig(config, false, e.partition)
        }

        allLoaded = true
    }

    companion object {
        private const val TAG = "AIConfigCache"
    }
}
