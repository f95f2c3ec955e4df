/*
 * Declares a process service that describes itself by passing four fixed strings to
 * ServiceProcessInfo.build, then sets a single API, "creation", and leaves its name list empty.
 */
package com.xiaomi.aiservice.multiprocess

import com.xiaomi.aiservice.configuration.process.ProcessInfo
import kotlin.collections.unsigned.ServiceProcessInfo

class CreationService : AIProcessService() {
    override fun getProcessInfo(): ProcessInfo {
        return ServiceProcessInfo.build("creation", "com.xiaomi.aiservice.multiprocess:creation", "com.xiaomi.aiservice.multiprocess.CreationService", "com.xiaomi.aiservice.multiprocess.CREATION").also { processInfo ->
            processInfo.apiList = arrayOf("creation")
            processInfo.nameList = arrayOf()
        }
    }
}
