/*
 * Turns an AIDetail into a LocalAbilityService backed by plugin-hosted abilities, caching
 * abilities in abilityMap and services in implMap, both keyed by config name. loadSync calls
 * acquireImpl, which for a filter config chains one AbilityNode per filter api in list order, each
 * from acquireAbility. acquireAbility reuses a cached ability only while its plugin is active and
 * otherwise asks AIPluginManager to create the plugin. Failures reach the caller as a non-zero
 * code on the response. destroySync drops the cached service and walks its node chain, destroying
 * plugins that are no longer needed.
 */
package com.xiaomi.taiyi.plugin.local

import android.content.Context
import app.ai.LocalAbility
import app.ai.LocalAbilityService
import app.ai.callback.AbilityNode
import com.xiaomi.taiyi.plugin.runtime.AIPluginManager
import com.xiaomi.taiyi.sdk.base.data.AIConfig
import com.xiaomi.taiyi.sdk.base.data.AIDetail
import com.xiaomi.taiyi.sdk.base.data.ServiceInfo
import com.xiaomi.taiyi.sdk.base.utils.SdkLog
import com.xiaomi.taiyi.sdk.core.ability.IAbilityLoader
import com.xiaomi.taiyi.sdk.transfer.data.AIRequest
import com.xiaomi.taiyi.sdk.transfer.data.AIResponse
import java.util.concurrent.ConcurrentHashMap

class LocalAbilityLoader(private val context: Context) : IAbilityLoader {

    private val manager by lazy {
        AIPluginManager.getInstance(context)
    }

    private val abilityMap = ConcurrentHashMap<String, LocalAbility>()
    private val implMap = ConcurrentHashMap<String, LocalAbilityService>()

    private fun acquireAbility(detail: AIDetail, config: AIConfig): Pair<LocalAbility?, Int> {
        val ability = abilityMap[config.name]
        // A cached ability whose plugin is inactive falls through, and the new one replaces it in
        // the map.
        if (ability != null && ability.plugin.isActive()) return abilityMap[config.name] to 0
        val (plugin, code) = manager.createPlugin(detail, config, ServiceInfo.localService(context))
        SdkLog.i(TAG, "acquireAbility ${config.name} $plugin $code")
        // When creation fails the manager's code is passed through as is, and nothing is cached.
        plugin ?: return null to code
        return LocalAbility(config, plugin).also { abilityMap[config.name] = it } to 0
    }

    private fun acquireImpl(detail: AIDetail): Pair<LocalAbilityService?, Int> {
        val config = detail.config
        if (config == null) {
            SdkLog.e(TAG, "acquireImpl ${detail.api} config is null!")
            return null to 10426
        }

        // A cached service is returned without checking whether its abilities' plugins are still
        // active.
        val impl = implMap[config.name]
        if (impl != null) return impl to 0

        // With filter [a, b, c] the service's filter becomes the chain a -> b -> c, each api
        // resolved to its own sub-config through detail.findByApi.
        if (config.isFilter()) {
            if (config.filter.isEmpty()) return null to 10423
            var service: LocalAbilityService? = null
            var tail: AbilityNode? = null
            config.filter.forEach { api ->
                val subConfig = detail.findByApi(api) ?: return null to 10402
                val (ability, code) = acquireAbility(detail, subConfig)
                ability ?: return null to code
                if (tail == null) {
                    // 第一个能力创建服务，后续能力依次挂到链表尾部
                    service = LocalAbilityService(context, config, AbilityNode(ability)).also { tail = it.filter }
                } else {
                    tail?.let {
                        val node = AbilityNode(ability)
                        it.next = node
                        tail = node
                    }
                }
            }
            // service is set here because the filter list is non-empty and the first pass either
            // sets it or returns early.
            return service!!.also {
                implMap[config.name] = it
            } to 0
        }
        val (ability, code) = acquireAbility(detail, config)
        ability ?: return null to code
        return LocalAbilityService(context, config, AbilityNode(ability)).also {
            implMap[config.name] = it
        } to 0
    }

    override fun loadSync(request: AIRequest, detail: AIDetail): AIResponse {
        val response = AIResponse.CREATOR.create(context, request)
        val (serv, code) = acquireImpl(detail)
        // On failure the response carries the error code and no ability.
        serv ?: return response.apply { this.code = code }
        return response.apply { this.ability = serv }
    }

    override fun destroySync(name: String) {
        val impl = implMap.remove(name) ?: return
        // Walks every node of the service's chain, so each ability of a filter chain is checked.
        var thisNode: AbilityNode? = impl.filter
        while (thisNode != null) {
            val ability = thisNode.value as LocalAbility
            val plugin = ability.plugin
            if (plugin.isActive()) {
                val canDestroy = (thisNode.value as LocalAbility).let {
                    // An ability is released when its state is zero or below, or when its plugin
                    // reports it can be destroyed.
                    it.state <= 0 || it.plugin.canDestroy()
                }
                if (canDestroy) {
                    manager.destroyPlugin(plugin.getId(), plugin.getVersion())
                    // An ability is dropped from abilityMap only when its plugin was destroyed, so
                    // a kept one is reused by acquireAbility.
                    abilityMap.remove(ability.config.name)
                }
            }
            thisNode = thisNode.next
        }
    }

    companion object {
        private const val TAG = "LocalAbilityLoader"
    }
}
