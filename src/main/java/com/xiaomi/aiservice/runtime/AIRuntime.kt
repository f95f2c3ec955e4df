/*
 * Keeps one loaded plugin instance per ability name and times its release with delayed messages on
 * a dedicated handler thread. acquireAbility reuses the cached AbilityInstance while its plugin
 * reports active, otherwise creates one through the plugin manager and caches it under
 * config.name. getOrAssignId gives each name a stable integer id, which scheduleRelease passes as
 * the message object so that one ability's timer can be replaced without touching the others.
 */
package com.xiaomi.aiservice.runtime

import android.content.Context
import android.os.HandlerThread
import com.xiaomi.aiservice.configuration.LazyHolder
import com.xiaomi.taiyi.plugin.api.PluginLog
import com.xiaomi.taiyi.plugin.runtime.AIPluginManager
import com.xiaomi.taiyi.sdk.base.data.AIConfig
import com.xiaomi.taiyi.sdk.base.data.AIDetail
import com.xiaomi.taiyi.sdk.base.data.ServiceInfo
import app.runtime.MessageHandler
import ai.runtime.Logger
import java.util.concurrent.ConcurrentHashMap

class AIRuntime(context: Context) : RuntimeComponent {
    companion object {
        @JvmField
        val factory = LazyHolder { AIRuntime(it as Context) }
        @Volatile
        private var abilitySeq = 0
    }

    val pluginManager: AIPluginManager =
        AIPluginManager.getInstance(context)
    val handler: MessageHandler
    val abilities = ConcurrentHashMap<String, AbilityInstance>()
    val pendingReleases = ConcurrentHashMap<String, AbilityFilter>()
    val abilityIds = ConcurrentHashMap<String, Int>()

    init {
        // The thread has to be started before its looper is read, because a thread that has not
        // started has no looper to give the handler.
        val thread = HandlerThread("AIRuntime")
        thread.start()
        handler = MessageHandler(this, thread.looper)
        PluginLog.init(context, Logger.delegate)
    }

    /**
     * Synchronized so that the check, the increment of the companion counter and the put happen as
     * one step; ids start at 1 and are shared across all AIRuntime instances.
     */
    @Synchronized
    fun getOrAssignId(name: String): Int {
        if (!abilityIds.containsKey(name)) {
            abilityIds.put(name, ++abilitySeq)
        }
        return abilityIds.getOrDefault(name, 0)
    }

    fun acquireAbility(detail: AIDetail, config: AIConfig, info: ServiceInfo): Pair<AbilityInstance?, Int> {
        val plugin = abilities[config.name]
        if (plugin != null && plugin.plugin.isActive()) {
            return Pair(abilities[config.name], 0)
        }
        // A null instance returns the manager's error code unchanged; otherwise the new wrapper
        // replaces any inactive entry under the same name.
        val result = pluginManager.createPlugin(detail, config, info)
        val instance = result.first
        val errorCode = result.second
        Logger.info("AIRuntime", "acquireAbility ${config.name} $instance $errorCode")
        if (instance == null) return Pair(null, errorCode)
        val newInstance = AbilityInstance(config, instance)
        abilities.put(config.name, newInstance)
        return Pair(newInstance, 0)
    }

    /**
     * Called on every bind: clears pending 101 and 102 messages and this id's 100 message, then
     * re-arms 100 for this id at 300,000 ms and 102 at 600,000 ms.
     */
    fun scheduleRelease(name: String) {
        handler.removeMessages(102)
        handler.removeMessages(101)
        val id = getOrAssignId(name)
        handler.removeMessages(100, id)
        handler.sendMessageDelayed(handler.obtainMessage(100, id), 300_000)
        handler.sendMessageDelayed(handler.obtainMessage(102), 600_000)
    }
}
