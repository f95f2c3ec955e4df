/*
 * Pairs an ability config with its loaded plugin and the per-app reference counts that
 * AbilityFilter's bind and unbind calls keep. appendParams adds identifying fields to the plugin's
 * params and records them in the response body, and isReleasable decides from the counts and the
 * plugin whether the instance may be destroyed.
 */
package com.xiaomi.aiservice.runtime

import com.xiaomi.taiyi.plugin.api.AIPlugin
import com.xiaomi.taiyi.sdk.base.data.AIConfig
import com.xiaomi.taiyi.sdk.transfer.data.AIResponse
import app.ai.format.TextHelper

class AbilityInstance(
    @JvmField val config: AIConfig,
    @JvmField val plugin: AIPlugin
) {
    @JvmField
    val classLoader: ClassLoader = plugin.javaClass.classLoader
    @JvmField
    val logTag: String
    @JvmField
    @Volatile
    var refCounts = HashMap<String, Int>()

    init {
        logTag = TextHelper.joinThree("AIAbility(", config.identifier(), ")")
    }

    fun appendParams(response: AIResponse) {
        val params = plugin.getParams()
        params.put("ai_api", config.api)
        params.put("ai_name", config.name)
        params.put("ai_version", config.version.toLong())
        var paramList = response.getBody().getStringArrayList("ability_param_list", null)
        // A missing or empty list is replaced by a new list, which the next line then adds to.
        if (paramList == null || paramList.isEmpty()) {
            paramList = ArrayList<String>()
            response.getBody().putStringArrayList("ability_param_list", paramList)
        }
        paramList.add(params.toString())
    }

    /**
     * Counts are summed over all apps, e.g. {a:1, b:0} gives 1; a total of zero or less is always
     * releasable, otherwise the plugin decides through canDestroy.
     */
    fun isReleasable(): Boolean {
        var totalRefCount = 0
        for (count in refCounts.values) {
            totalRefCount += count
        }
        if (totalRefCount <= 0) {
            return true
        }
        return plugin.canDestroy()
    }

    override fun toString(): String {
        return "${config.api}:${config.name}:${config.version}"
    }
}
