/*
 * Describes one AI ability configuration, filled by Gson and keeping the raw JSON in jsonSource so
 * settings under its params object are read on demand. A config is identified by name plus
 * version. One with a non-empty filter list chains other APIs, and one with a plugin id is atomic.
 * parse takes the JSON from the ai_config_json body key and hands it to fromJson.
 */
package com.xiaomi.taiyi.sdk.base.data

import com.google.gson.reflect.TypeToken
import com.xiaomi.taiyi.sdk.base.utils.JsonUtil
import com.xiaomi.taiyi.sdk.base.utils.SdkLog
import com.xiaomi.taiyi.sdk.transfer.data.AIResponse
import org.json.JSONObject

open class AIConfig {

    @Deprecated("暂时不用，统一用子系统的一张表")
    var code: String = ""
    var api: String = ""
    var name: String = ""
    var filter: List<String> = ArrayList()
    var libraries: List<AILibrary> = ArrayList()
    var models: List<AIModel> = ArrayList()
    var plugin: AIPlugin? = null
    var jsonSource = ""
    var disabled: Boolean = false
    var isLLM: Boolean = false
    var parent: String? = null
    var type: Int = 0
    var version: Long = 0

    /**
     * jsonSource is parsed again on each call, and a missing params object gives an empty one, so
     * the getters below fall back to 0.
     */
    fun getParams() = JSONObject(jsonSource).optJSONObject("params") ?: JSONObject()

    fun getRes(resId: String): AIRes? = when (resId) {
        // A plugin id match wins, then models, then libraries, so a model beats a library with the
        // same id.
        plugin?.id -> plugin
        else -> models.find { it.id == resId } ?: libraries.find { it.id == resId }
    }

    /**
     * For example, name asr and version 3 give "asr:3".
     */
    fun identifier() = "$name:$version"

    fun isAtom() = !plugin?.id.isNullOrEmpty()

    fun isFilter() = filter.isNotEmpty()

    /**
     * Returns false for a null config, since a String never equals null.
     */
    fun match(config: AIConfig?) = identifier() == config?.identifier()

    fun expiredTime() = getParams().optInt("expiredTime", 0)

    fun getEffectVersion() = getParams().optInt("effectVersion", 0)

    fun preload() = getParams().optInt("preload", 0) != 0 // 默认不预加载

    // 各资源 id 对应的过期时间，未配置时为空
    fun resExpiredTime(): Map<String, Int> {
        val time = expiredTime()
        // A zero or negative expiredTime gives an empty map. Otherwise every resource id maps to
        // that same time, and a repeated id keeps one entry.
        if (time <= 0) return emptyMap()
        val map = LinkedHashMap<String, Int>()
        plugin?.apply { map[id] = time }
        models.forEach { map[it.id] = time }
        libraries.forEach { map[it.id] = time }
        return map
    }

    override fun toString(): String {
        return "AI($api, $name, $version, $disabled)"
    }

    companion object {

        private const val TAG = "AIConfig"

        const val TYPE_LOCAL = 0
        const val TYPE_CLOUD = 1
        const val TYPE_MIXED = 2
        const val TYPE_UNKNOWN = -1

        @JvmStatic
        fun parse(api: String, response: AIResponse): AIConfig? {
            val configString = response.body.getString("ai_config_json", "")
            if (configString.isNullOrEmpty()) {
                SdkLog.e(TAG, "parse $api empty!")
                return null
            }
            return fromJson(configString)
        }

        @JvmStatic
        fun fromJson(json: String): AIConfig? {
            val aiConfig = JsonUtil.fromJson<AIConfig>(json, object : TypeToken<AIConfig>() {}.type)
            aiConfig?.apply {
                // jsonSource is set after parsing so the params readers see the exact input text.
                jsonSource = json
            }
            return aiConfig
        }
    }
}
