/*
 * Tracks one calling process, identified by uid and pid, and the abilities it has open; closeAll
 * tears them all down.
 */
package com.xiaomi.aiservice.runtime

import com.xiaomi.aiservice.configuration.process.ProcessInfo
import java.util.LinkedHashSet
import java.util.concurrent.ConcurrentHashMap

data class AppClient(
    val uid: Int,
    val pid: Int,
    val processName: String,
    val packageName: String,
    val sdkCode: Int,
    val sdkName: String,
    val service: ProcessInfo
) {
    /**
     * For example, uid 10123 and pid 456 give "10123:456".
     */
    val key = "$uid:$pid"

    val sessions = ConcurrentHashMap<String, AppAbility>()

    var sequence = 0

    /**
     * Returns the distinct config names of the closed abilities; the map is emptied only after
     * every entry's pools are closed.
     */
    fun closeAll(): LinkedHashSet<String> {
        val set = LinkedHashSet<String>()
        sessions.forEach {
            val processClientId = it.value.appClient.key
            it.value.filter.unregisterApp(processClientId)
            it.value.sessions.forEach { e ->
                e.value.pool?.closeAndClear()
            }
            it.value.sessions.clear()
            set.add(it.value.config.name)
        }
        sessions.clear()
        return set
    }
}
