package com.xiaomi.taiyi.plugin.api

import com.xiaomi.taiyi.sdk.transfer.data.AIPackage
import com.xiaomi.taiyi.sdk.transfer.data.AIRequest
import com.xiaomi.taiyi.sdk.transfer.data.AIResponse

/** An AI ability in a plugin: created per config, bound by apps, processes requests into responses. */
interface IAIPlugin : IPlugin {
    fun onCreate(context: AIContext, parent: IAIPlugin?)

    fun process(request: AIRequest, response: AIResponse)

    fun onBind(request: AIRequest)

    fun onUnbind(request: AIRequest)

    fun onAttach(pack: AIPackage, depth: Int)

    fun onDetach(pack: AIPackage, depth: Int)

    fun getAIContext(): AIContext

    fun getPluginContext(): IPluginContext

    fun getParent(): IAIPlugin?

    /** The plugin API level this plugin is written against. */
    fun apiLevel(): Int = 1

    fun sdkCode(): Int = 106

    fun sdkName(): String = "1.0.6"
}
