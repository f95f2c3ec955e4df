/*
 * Declares a process service whose descriptor is built from four fixed strings, then lists "lac"
 * as its only API name and leaves the name list empty.
 */
package com.xiaomi.aiservice.multiprocess

import com.xiaomi.aiservice.configuration.process.ProcessInfo
import kotlin.collections.unsigned.ServiceProcessInfo

class LacService : AIProcessService() {
    override fun getProcessInfo(): ProcessInfo {
        return ServiceProcessInfo.build("lac", "com.xiaomi.aiservice.multiprocess:lac", "com.xiaomi.aiservice.multiprocess.LacService", "com.xiaomi.aiservice.multiprocess.LAC").also { processInfo ->
            processInfo.apiList = arrayOf("lac")
            processInfo.nameList = arrayOf()
        }
    }
}
