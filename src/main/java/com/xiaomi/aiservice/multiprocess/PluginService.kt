/*
 * Declares a process service that returns ProcessInfo.default() instead of building a descriptor
 * from fixed strings.
 */
package com.xiaomi.aiservice.multiprocess

import com.xiaomi.aiservice.configuration.process.ProcessInfo

class PluginService : AIProcessService() {
    override fun getProcessInfo(): ProcessInfo {
        return ProcessInfo.default()
    }
}
