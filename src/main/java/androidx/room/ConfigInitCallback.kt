package androidx.room

import ai.resource.LocalResource
import ai.runtime.Logger
import com.xiaomi.aiservice.configuration.AIConfigManager

/**
 * Int-kind lambda holder: kind 2 is the app's config-init callback (target: the application),
 * kind 3 matches a resource of the same id and version as the target resource.
 */
class ConfigInitCallback(private val kind: Int, private val target: Any?) : (Any?) -> Any? {
    override fun invoke(arg: Any?): Any? = when (kind) {
        2 -> {
            val code = arg as Int
            if (code == 0) {
                val manager = AIConfigManager.shared.get(target)
                val configs = manager.configStore.value.listConfigs(false).map { "${it.name}:${it.version}" }
                val resources = manager.getLocalResources()
                Logger.info("AIConfigurations", "init callback code $code, configs $configs, resources $resources")
                // With the caches loaded: the share-switch check, then the pre-install check of
                // resources whose files already lie in their directories (e.g. the system partition's).
                ai.runtime.ThreadPools.getDownloadPool().execute(app.ai.task.ResourceTask(target as android.content.Context, 3))
            } else {
                Logger.error("AIConfigurations", "init callback code $code")
            }
            Unit
        }
        else -> {
            val resource = target as LocalResource
            val other = arg as LocalResource
            other.resourceId == resource.resourceId && other.version == resource.version
        }
    }
}
