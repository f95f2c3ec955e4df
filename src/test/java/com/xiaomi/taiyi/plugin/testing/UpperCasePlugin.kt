package com.xiaomi.taiyi.plugin.testing

import android.view.LayoutInflater
import com.xiaomi.taiyi.plugin.api.AIPlugin
import com.xiaomi.taiyi.sdk.transfer.data.AIRequest
import com.xiaomi.taiyi.sdk.transfer.data.AIResponse

/**
 * Test data: an ability plugin written against the plugin API, as a plugin APK's entry class.
 * It answers a request's "text" in upper case, under "text" in the response body, and names the
 * package that its plugin context read from its APK ("plugin_package") and whether that context
 * hands out its own layout inflater ("inflater").
 */
class UpperCasePlugin : AIPlugin() {
    override fun process(request: AIRequest, response: AIResponse) {
        super.process(request, response)
        response.body.putString("text", request.body.getString("text", "").uppercase())
        response.body.putString("plugin_package", getPluginContext().self().applicationInfo?.packageName)
        response.body.putBoolean("inflater", LayoutInflater.from(getPluginContext().self()).context === getPluginContext().self())
    }
}
