/*
 * Carries out one resource maintenance job per run, chosen by an integer task type, and can queue
 * further instances of itself. Types 0 and 1 show a short toast. Type 2 gathers every resource the
 * configurations list, works out an expiry window per resource id and hands each expired
 * non-system local bundle to the download pool. Type 3 syncs a stored AI share switch with the
 * live setting and then queues type 4, which installs resources whose files already sit in their
 * directories. Type 5 queues type 6 on a fresh executor, and every other value writes the app
 * profile.
 */
package app.ai.task

import ai.connect.TaskRunnable
import ai.resource.LocalResource
import ai.runtime.AiEnvironment
import ai.runtime.CtaPreferences
import ai.runtime.Logger
import ai.runtime.ThreadPools
import android.content.Context
import android.text.format.DateUtils
import android.widget.Toast
import androidx.room.util.performBlocking
import app.util.FloatingActivityHelper
import app.util.AppUtils
import com.xiaomi.aiservice.R
import app.storage.dao.LocalResourceEntity
import com.xiaomi.aiservice.configuration.AIConfigManager
import com.xiaomi.aiservice.configuration.base.CustomConfig
import com.xiaomi.aiservice.configuration.base.ResScheme
import com.xiaomi.taiyi.sdk.base.data.AIRes
import download.DownloadResourceOps
import install.Install
import java.io.File
import java.util.LinkedHashMap
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * Runs one of several resource maintenance actions, selected by [taskType].
 */
class ResourceTask(
    @JvmField val context: Context,
    @JvmField val taskType: Int
) : Runnable {
    override fun run() {
        // Any type outside 0 to 5, such as 6 or -1, takes the else branch.
        when (taskType) {
            // runCatching drops any exception from showing the toast, for example when this runs
            // on a thread without a Looper, so the task never fails here.
            0 -> kotlin.runCatching {
                Toast.makeText(context, R.string.transparent_mode_set_min, Toast.LENGTH_SHORT).show() // 2131755356
            }
            1 -> kotlin.runCatching {
                Toast.makeText(context, R.string.second_time_authorize_title, Toast.LENGTH_SHORT).show() // 2131755138
            }
            2 -> {
                // checkUninstall: uninstall local resources that are expired
                Logger.error("ResourceInstaller", "checkUninstall")
                val manager = AIConfigManager.shared.get(context)
                val allResources = ArrayList<AIRes>()
                val configs = manager.configStore.value.listConfigs(true)
                // Collects the plugin, libraries and models from each configuration, adding one
                // only when no equal entry is present, so a resource shared by two configurations
                // appears once.
                for (config in configs) {
                    val plugin = config.plugin
                    if (plugin != null && !allResources.any { it == plugin }) {
                        allResources.add(plugin)
                    }
                    for (library in config.libraries) {
                        if (!allResources.any { it == library }) allResources.add(library)
                    }
                    for (model in config.models) {
                        if (!allResources.any { it == model }) allResources.add(model)
                    }
                }
                val configuredResources = allResources.toMutableList()
                val localBundles = manager.getLocalResources().toMutableList()
                val expiredTimeMap = LinkedHashMap<String, Number>()
                // Keeps the largest expiry value per resource id across configurations: if one
                // gives 7 and another gives 30, the map holds 30.
                for (config in manager.configStore.value.listConfigs(false)) {
                    for ((key, value) in config.resExpiredTime()) {
                        val current = expiredTimeMap[key]
                        if (current == null || current.toInt() < value.toInt()) {
                            expiredTimeMap[key] = value
                        }
                    }
                }
                // Entries from CustomConfig.EXPIRED_RESOURCES overwrite the configuration values
                // whatever their size; the float-to-int step truncates, so 7.9 becomes 7.
                for ((key, value) in CustomConfig.EXPIRED_RESOURCES) {
                    expiredTimeMap[key] = (value as Number).toFloat().toInt()
                }
                val expiredBundles = ArrayList<LocalResource>()
                for (bundle in localBundles) {
                    // a local resource that no configuration references any more
                    val disabled = configuredResources.firstOrNull { it.id == bundle.resourceId } == null
                    val resourceId = bundle.resourceId
                    val version = bundle.version
                    // The map holds days, so 30 becomes 2,592,000,000 ms. An id with no entry
                    // yields 0, which later counts as an invalid window and keeps the bundle.
                    val expiredTime = (expiredTimeMap.getOrDefault(resourceId, 0).toLong()
                            * DateUtils.DAY_IN_MILLIS)
                    val flag: Boolean
                    run {
                        val repository = manager.localResources.value
                        val dao = repository.dao.value
                        // Blocks this thread on the database to read all stored rows for this
                        // resource id; the decision below needs them all to find the newest
                        // version.
                        val resources =
                            performBlocking(dao.db, true, false, DownloadResourceOps(4, resourceId, dao)) as List<LocalResourceEntity>
                        Logger.debug("AIConfigurations", "isResExpired " + resourceId + " resource size = " + resources.size)
                        // If there are no stored rows, or no row matches this bundle's version,
                        // the bundle is marked expired outright.
                        if (resources.isEmpty()) {
                            Logger.error("AIConfigurations", "isResExpired " + resourceId + " resources empty!")
                            flag = true
                        } else {
                            val matched = resources.firstOrNull { it.version == version }
                            if (matched == null) {
                                Logger.error("AIConfigurations", "isResExpired " + resourceId + " " + version + " resource not found!")
                                flag = true
                            } else {
                                val maxVersion = resources.maxOf { it.version }
                                // An older version survives only if it was processed within the
                                // last hour; otherwise it is expired, regardless of the expiry
                                // window.
                                if (matched.version < maxVersion) {
                                    if (System.currentTimeMillis() - matched.processTime < DateUtils.HOUR_IN_MILLIS) {
                                        Logger.warn("AIConfigurations", "isResExpired " + resourceId + " " + version + " low version but recent use!")
                                        flag = false
                                    } else {
                                        Logger.error("AIConfigurations", "isResExpired " + resourceId + " " + version + " low version.")
                                        flag = true
                                    }
                                } else if (!disabled
                                    || run {
                                        System.currentTimeMillis() - matched.processTime <= DateUtils.WEEK_IN_MILLIS
                                    }
                                ) {
                                    if (expiredTime <= 0) {
                                        Logger.warn("AIConfigurations", "isResExpired " + resourceId + " " + version + " expiredTime invalid!")
                                        flag = false
                                    } else if (matched.processTime > 0) {
                                        val expired = System.currentTimeMillis() - matched.processTime > expiredTime
                                        if (expired) {
                                            Logger.warn("AIConfigurations", "isResExpired yes. $resourceId $version")
                                        }
                                        flag = expired
                                    } else {
                                        Logger.warn("AIConfigurations", "isResExpired " + resourceId + " " + version + " never use!")
                                        flag = false
                                    }
                                } else {
                                    Logger.warn("AIConfigurations", "isResExpired " + resourceId + " " + version + " disabled and expired!")
                                    flag = true
                                }
                            }
                        }
                    }
                    // Bundles with the SYSTEM scheme are never queued, whatever the decision.
                    if (flag && bundle.scheme != ResScheme.SYSTEM) {
                        expiredBundles.add(bundle)
                    }
                }
                for (bundle in expiredBundles) {
                    // Each expired bundle gets its own task on the download pool, so they run
                    // apart from this loop.
                    ThreadPools.getDownloadPool().execute(app.ai.task.TaskRunnable(1, context, bundle))
                }
                if (expiredBundles.isNotEmpty()) {
                    // A follow-up job five days out is scheduled only when at least one bundle was
                    // queued.
                    AppUtils.scheduleUninstallJob(3002, DateUtils.DAY_IN_MILLIS * 5, 0L, context)
                }
            }
            3 -> {
                // modifyPermissions when the AI share switch has changed, then check pre-installed resources
                if (AiEnvironment.isAiEnabled() !=
                    CtaPreferences.getCommonPrefs().getBoolean("ai_share_switch", false)
                ) {
                    val aiEnabled = if (AiEnvironment.isAiEnabled()) 1 else 0
                    Logger.error("TransparentInstaller", "modifyPermissions $aiEnabled")
                    // The operation is applied to the parent of the library settings directory and
                    // is skipped when that path has no parent.
                    val aiFilesDir = File(AiEnvironment.librarySettings.value as String)
                    val parentDir = aiFilesDir.parentFile
                    if (parentDir != null) {
                        androidx.databinding.f_2.a(aiEnabled, parentDir.absolutePath)
                    }
                    val aiEnabled2 = AiEnvironment.isAiEnabled()
                    val prefs = CtaPreferences.getCommonPrefs()
                    val editor = prefs.edit()
                    editor.putBoolean("ai_share_switch", aiEnabled2)
                    // apply() writes asynchronously, so the stored value may not yet be on disk
                    // when task 4 starts.
                    editor.apply()
                }
                // Task 4 is queued whether or not the switch changed.
                ThreadPools.getDownloadPool().execute(ResourceTask(context, 4))
            }
            4 -> {
                // checkPreInstall: install resources whose file already lies in their local directory
                val aiConfigurationManager = AIConfigManager.shared.get(context)
                for (resource in aiConfigurationManager.collectRequiredResources()) {
                    val cacheDir = File(resource.getPath())
                    if (!cacheDir.exists() || !cacheDir.isDirectory) {
                        Logger.warn("ResourceInstaller", "checkPreInstall $resource not exist.")
                    } else {
                        // Only the first entry that listFiles returns is considered, and that
                        // order is not guaranteed; listFiles returns null on an I/O error, which
                        // lands in the no-file branch.
                        val child = cacheDir.listFiles()?.firstOrNull()
                        if (child == null || !child.isFile) {
                            Logger.warn("ResourceInstaller", "checkPreInstall $resource no file.")
                        } else {
                            Logger.error("ResourceInstaller", "checkPreInstall $resource")
                            // The hash is computed on this thread over the whole file before the
                            // install task is queued.
                            val fileSha256 = FloatingActivityHelper.getFileSha256(child.absolutePath)
                            val install = Install(
                                resource.resourceId,
                                resource.version,
                                child.absolutePath,
                                child.name,
                                child.length(),
                                fileSha256,
                                resource.type,
                                1,
                            )
                            ThreadPools.getDownloadPool().execute(TaskRunnable(context, install, null, 2))
                        }
                    }
                }
            }
            // Type 6 falls to the else branch, so this ends in writing the profile on the new
            // executor's worker; with a core size of 0 and zero keep-alive, that worker exits once
            // the queue is empty.
            5 -> {
                // runs task 6 on a new single-thread executor
                ThreadPoolExecutor(0, 1, 0L, TimeUnit.MILLISECONDS, LinkedBlockingQueue())
                    .execute(ResourceTask(context, 6))
            }
            else -> {
                // profile installer work: runs on this thread, without diagnostics
                androidx.profileinstaller.ProfileInstaller.writeProfile(context)
            }
        }
    }
}
