/*
 * Declares a process service whose descriptor is built from four fixed strings, then lists
 * "summary" as its only API name and leaves the name list empty.
 */
package com.xiaomi.aiservice.multiprocess

import com.xiaomi.aiservice.configuration.process.ProcessInfo
import kotlin.collections.unsigned.ServiceProcessInfo

class SummaryService : AIProcessService() {
    override fun getProcessInfo(): ProcessInfo {
        return ServiceProcessInfo.build("summary", "com.xiaomi.aiservice.multiprocess:summary", "com.xiaomi.aiservice.multiprocess.SummaryService", "com.xiaomi.aiservice.multiprocess.SUMMARY").also { processInfo ->
            processInfo.apiList = arrayOf("summary")
            processInfo.nameList = arrayOf()
        }
    }
}
