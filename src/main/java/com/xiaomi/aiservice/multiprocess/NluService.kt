/*
 * Declares a process service whose descriptor is built from four fixed strings, then lists "nlu"
 * as its only API name and leaves the name list empty.
 */
package com.xiaomi.aiservice.multiprocess

import com.xiaomi.aiservice.configuration.process.ProcessInfo
import kotlin.collections.unsigned.ServiceProcessInfo

class NluService : AIProcessService() {
    override fun getProcessInfo(): ProcessInfo {
        return ServiceProcessInfo.build("nlu", "com.xiaomi.aiservice.multiprocess:nlu", "com.xiaomi.aiservice.multiprocess.NluService", "com.xiaomi.aiservice.multiprocess.NLU").also { processInfo ->
            processInfo.apiList = arrayOf("nlu")
            processInfo.nameList = arrayOf()
        }
    }
}
