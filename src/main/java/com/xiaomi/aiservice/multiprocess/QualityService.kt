/*
 * Declares a process service whose descriptor is built from four fixed strings, then lists
 * "quality" as its only API name and leaves the name list empty.
 */
package com.xiaomi.aiservice.multiprocess

import com.xiaomi.aiservice.configuration.process.ProcessInfo
import kotlin.collections.unsigned.ServiceProcessInfo

class QualityService : AIProcessService() {
    override fun getProcessInfo(): ProcessInfo {
        return ServiceProcessInfo.build("quality", "com.xiaomi.aiservice.multiprocess:quality", "com.xiaomi.aiservice.multiprocess.QualityService", "com.xiaomi.aiservice.multiprocess.QUALITY").also { processInfo ->
            processInfo.apiList = arrayOf("quality")
            processInfo.nameList = arrayOf()
        }
    }
}
