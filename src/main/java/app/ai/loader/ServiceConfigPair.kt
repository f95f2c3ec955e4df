/*
 * Immutable holder pairing an AIConfig with its ServiceInfo, exposed through two plain getters.
 */
package app.ai.loader

import com.xiaomi.taiyi.sdk.base.data.AIConfig
import com.xiaomi.taiyi.sdk.base.data.ServiceInfo

class ServiceConfigPair(
    private val config: AIConfig,
    private val service: ServiceInfo
) {
    fun getConfig(): AIConfig {
        return config
    }

    fun getService(): ServiceInfo {
        return service
    }

}
