/*
 * Installs and uninstalls local resources while keeping the in-memory LocalResourceCache and its
 * Room database in step. Each call first takes a lock from lockPool keyed by resource id, so work
 * on one id runs one thread at a time. installSync looks the id up in the cache, loading from the
 * database on a miss, and returns an already unwrapped copy of the same version. Otherwise it
 * reinstalls under the plugin or the library root and records the result in the cache.
 * uninstallSyncByConfig collects every local version of a config's plugin, models and libraries
 * and feeds each one to uninstallSync.
 */
package install

import android.content.Context
import android.os.SystemClock
import androidx.databinding.f_2
import androidx.room.ConfigInitCallback
import androidx.room.util.performBlocking
import app.ai.track.ThreadUtil
import app.cache.LocalResourceCache
import app.channel.ProfilerMonitorDbManager
import app.storage.dao.LocalResourceEntity
import ai.resource.LocalResource
import ai.runtime.AiEnvironment
import ai.runtime.Logger
import download.DownloadLookupOps
import download.DownloadResourceOps
import com.xiaomi.aiservice.configuration.AIConfigManager
import com.xiaomi.aiservice.configuration.base.ResScheme
import com.xiaomi.taiyi.sdk.base.data.AIConfig
import install.Install
import java.io.File

object ResourceInstaller {
    /**
     * Pool of per-id locks shared by installSync and uninstallSync, so both serialize on the same
     * entry for the same id.
     */
    @JvmField
    val lockPool = ProfilerMonitorDbManager(14)

    @JvmStatic
    fun installSync(context: Context, info: Install): Pair<LocalResource?, Int> {
        val lock = lockPool.getOrCreateEntry(info.id)
        lock.lock()
        try {
        val cache = AIConfigManager.shared.get(context).localResources
        val localCache = cache.value as LocalResourceCache
        // The lookup and the database fill run under the cache's monitor, which uninstallSync also
        // holds while it edits resourceMap.
        val local = synchronized(localCache) {
            var found = localCache.resourceMap[info.id]
            // Entries not yet cached are loaded from the database on demand.
            if (found == null && !localCache.allLoaded) {
                localCache.syncFromOta()
                val dao = localCache.dao.value
                // Room performBlocking with isReadOnly true and no transaction, run synchronously
                // on this thread.
                val entities = performBlocking(dao.db, true, false, DownloadResourceOps(4, info.id, dao)) as List<LocalResourceEntity>
                for (entity in entities) {
                    localCache.addResource(entity.toEntity(), false)
                }
                found = localCache.resourceMap[info.id]
            }
            // An id found neither in the map nor in the database gives an empty list, so
            // sameVersion is null and a fresh install follows.
            found ?: emptyList()
        }
        // When several entries share the version, only the first is checked.
        val sameVersion = local.firstOrNull { it.version == info.version }
        if (sameVersion?.unwrapped == true) {
            Logger.info("ResourceInstaller", "installSync ${info} exist")
            return Pair(sameVersion, 0)
        }
        // A same-version entry that is not unwrapped is uninstalled before reinstalling, and its
        // return code is ignored; uninstallSync then locks it.resourceId while this thread already
        // holds info.id's lock, so the pool's locks must allow reentry when those ids are equal.
        sameVersion?.let {
            Logger.warn("ResourceInstaller", "installSync ${info} uninstall exist $it first!")
            uninstallSync(context, it)
        }
        // Priority 0 always takes the plugin root with SANDBOX scheme, even when AI is enabled;
        // any other priority takes the library root only while AI is enabled.
        val pair = if (info.priority == 0 || !AiEnvironment.isAiEnabled()) {
            val pair = f_2.e(AiEnvironment.pluginSettings.value as String, info)
            val resource = pair.first
            val error = pair.second
            if (resource == null) {
                Pair(null, error)
            } else {
                resource.setScheme(ResScheme.SANDBOX)
                Pair(resource, 0)
            }
        } else {
            val pair = f_2.e(AiEnvironment.librarySettings.value as String, info)
            val resource = pair.first
            val error = pair.second
            if (resource == null) {
                Pair(null, error)
            } else {
                // f_2.c is called on each directory level from outermost to innermost: the root's
                // parent, the root, root/typeDir, root/typeDir/resourceId and
                // root/typeDir/resourceId/version.
                val file = File(AiEnvironment.librarySettings.value as String)
                file.parentFile?.let { f_2.c(it, 1) }
                f_2.c(file, 1)
                f_2.c(File(AiEnvironment.librarySettings.value as String + "/" + info.type.dirName()), 1)
                f_2.c(File(AiEnvironment.librarySettings.value as String + "/" + info.type.dirName() + "/" + resource.resourceId), 1)
                f_2.c(File(AiEnvironment.librarySettings.value as String + "/" + info.type.dirName() + "/" + resource.resourceId + "/" + resource.version), 1)

                val access = f_2.a(1, resource.getPath())
                // A zero result from f_2.a on the resource path selects SHARED; any other value
                // falls back to SANDBOX.
                if (access == 0) {
                    resource.setScheme(ResScheme.SHARED)
                } else {
                    resource.setScheme(ResScheme.SANDBOX)
                }
                Pair(resource, 0)
            }
        }
        Logger.info("ResourceInstaller", "installSync ${info} result: $pair")
        // Only a successful install touches the cache; on failure the error pair is returned with
        // the cache unchanged.
        pair.first?.let {
            (cache.value as LocalResourceCache).addResource(it, true)
            (cache.value as LocalResourceCache).recordProcessTime(it.resourceId, it.version)
        }
        return pair
        } finally {
            // Runs on every exit, including the early return for an existing unwrapped copy.
            lock.unlock()
        }
    }

    @JvmStatic
    fun uninstallSync(context: Context, resource: LocalResource): Int {
        val lock = lockPool.getOrCreateEntry(resource.resourceId)
        lock.lock()
        try {
        val threadCount = ThreadUtil.cpuCountLazy
        val start = SystemClock.elapsedRealtime()
        val code = when (resource.scheme) {
            ResScheme.SANDBOX -> f_2.b(context, resource)
            ResScheme.SHARED -> f_2.b(context, resource)
            else -> 11009
        }
        // Elapsed milliseconds, used only for the log line.
        val cost = SystemClock.elapsedRealtime() - start
        Logger.info("ResourceInstaller", "uninstallSync $resource code $code cost $cost")
        val localCache = AIConfigManager.shared.get(context).localResources.value as LocalResourceCache
        synchronized(localCache) {
            val list = localCache.resourceMap[resource.resourceId]
            if (list != null) {
                val matches = ConfigInitCallback(3, resource)
                // Removes every entry of this id for which the predicate built from the resource
                // is true; a missing list is skipped.
                list.removeIf { matches.invoke(it) as Boolean }
            }
            val dao = localCache.dao.value
            val id = resource.resourceId
            val version = resource.version
            // Room performBlocking with isReadOnly false inside a transaction, kept under the same
            // monitor as the map edit.
            performBlocking(dao.db, false, true, DownloadLookupOps(id, version))
        }
        return code
        } finally {
            lock.unlock()
        }
    }

    @JvmStatic
    fun uninstallSyncByConfig(context: Context, config: AIConfig): Int {
        // A filtered config returns 10424 without looking at any resource.
        if (config.isFilter()) return 10424

        Logger.info("ResourceInstaller", "uninstallSyncByConfig $config start")
        val local = AIConfigManager.shared.get(context).getLocalResources()
        val sources = arrayListOf<LocalResource>()
        // Every local version of each matching id is collected; an id listed in more than one
        // section is collected more than once.
        config.plugin?.let {
            sources.addAll(local.filter { r -> r.resourceId == it.id })
        }
        for (model in config.models) {
            sources.addAll(local.filter { r -> r.resourceId == model.id })
        }
        for (library in config.libraries) {
            val find = local.filter { r -> r.resourceId == library.id }
            sources.addAll(find)
        }
        var code: Int
        for (one in sources) {
            code = uninstallSync(context, one)
            // 11009 counts as success; the first other nonzero code stops the loop and is
            // returned, while earlier uninstalls stay done.
            if (code != 0 && code != 11009) {
                Logger.warn("ResourceInstaller", "uninstallSyncByConfig $config error. code = $code")
                return code
            }
        }
        Logger.info("ResourceInstaller", "uninstallSyncByConfig $config end. code = 0")
        // Reached also when nothing matched, so an empty config gives 0.
        return 0
    }
}
