/*
 * Pairs the connector for one service with a thread-safe map of requests waiting for the bind,
 * keyed by request id and cleared by BindCallback.
 */
package app.ai.remote

import com.xiaomi.taiyi.sdk.base.data.ServiceInfo

import java.util.concurrent.ConcurrentHashMap

internal class RemoteAbilityLoader(
    val serviceId: ServiceInfo
) {

    val tag = "RemoteAbilityLoader(${serviceId.id})"
    val connection = ServiceConnector(serviceId)
    val pendingRequests = ConcurrentHashMap<Any, Any>()

    override fun toString(): String {
        return tag
    }
}
