/*
 * Declares a process service whose descriptor is built from four fixed strings, then lists "iqa"
 * as its only API name and leaves the name list empty.
 */
package com.xiaomi.aiservice.multiprocess

import com.xiaomi.aiservice.configuration.process.ProcessInfo
import kotlin.collections.unsigned.ServiceProcessInfo

class IqaService : AIProcessService() {
    override fun getProcessInfo(): ProcessInfo {
        return ServiceProcessInfo.build("iqa", "com.xiaomi.aiservice.multiprocess:iqa", "com.xiaomi.aiservice.multiprocess.IqaService", "com.xiaomi.aiservice.multiprocess.IQA").also { processInfo ->
            processInfo.apiList = arrayOf("iqa")
            processInfo.nameList = arrayOf()
        }
    }
}
