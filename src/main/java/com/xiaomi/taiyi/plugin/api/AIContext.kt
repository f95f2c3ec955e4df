package com.xiaomi.taiyi.plugin.api

import com.xiaomi.taiyi.sdk.base.data.AIConfig
import com.xiaomi.taiyi.sdk.base.data.AIResource
import com.xiaomi.taiyi.sdk.base.data.ServiceInfo

/** What an ability plugin is created with: its plugin context, config, resources by id and the serving process. */
class AIContext(
    val context: IPluginContext,
    val config: AIConfig,
    val resources: Map<String, AIResource>,
    val service: ServiceInfo
) {
    override fun toString(): String = "AIContext(${config.identifier()}, ${resources.keys})"
}
