/*
 * Bundles an ability's AIConfig with its AIPlugin, and can stamp the plugin's params with the
 * config's api, name and version before appending their string form to a response's
 * ability_param_list.
 */
package app.ai

import app.ai.format.TextHelper

import com.xiaomi.taiyi.plugin.api.AIPlugin
import com.xiaomi.taiyi.sdk.base.data.AIConfig
import com.xiaomi.taiyi.sdk.transfer.data.AIResponse

import java.util.ArrayList

import org.json.JSONException

class LocalAbility(
    val config: AIConfig,
    val plugin: AIPlugin
) {

    private val tag = TextHelper.joinThree("LocalAbility(", config.identifier(), ")")

    /**
     * Volatile so that a write from one thread is seen by reads on other threads.
     */
    @Volatile
    var state = 0

    /**
     * Appends this ability's plugin params, tagged with the ability's api, name and version,
     * to the response's ability param list.
     */
    @Throws(JSONException::class)
    fun addAbilityParams(response: AIResponse) {
        val params = plugin.getParams()
        params.put("ai_api", config.api)
        params.put("ai_name", config.name)
        params.put("ai_version", config.version)
        var list = response.body.getStringArrayList("ability_param_list", null)
        // A list that is missing or empty is replaced by a new one, which is stored in the body
        // before the append.
        if (list.isNullOrEmpty()) {
            list = ArrayList()
            response.body.putStringArrayList("ability_param_list", list)
        }
        list.add(params.toString())
    }

}
