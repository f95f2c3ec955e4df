/*
 * Declares a process service that passes four fixed strings to ServiceProcessInfo.build, then sets
 * "schedule" as its only API name and leaves the name list empty.
 */
package com.xiaomi.aiservice.multiprocess

import com.xiaomi.aiservice.configuration.process.ProcessInfo
import kotlin.collections.unsigned.ServiceProcessInfo

class ScheduleService : AIProcessService() {
    override fun getProcessInfo(): ProcessInfo {
        return ServiceProcessInfo.build("schedule", "com.xiaomi.aiservice.multiprocess:schedule", "com.xiaomi.aiservice.multiprocess.ScheduleService", "com.xiaomi.aiservice.multiprocess.SCHEDULE").also { processInfo ->
            processInfo.apiList = arrayOf("schedule")
            processInfo.nameList = arrayOf()
        }
    }
}
