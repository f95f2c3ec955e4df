/*
 * Declares a process service whose descriptor is built from four fixed strings, then lists "pet"
 * as its only API name and leaves the name list empty.
 */
package com.xiaomi.aiservice.multiprocess

import com.xiaomi.aiservice.configuration.process.ProcessInfo
import kotlin.collections.unsigned.ServiceProcessInfo

class PetService : AIProcessService() {
    override fun getProcessInfo(): ProcessInfo {
        return ServiceProcessInfo.build("pet", "com.xiaomi.aiservice.multiprocess:pet", "com.xiaomi.aiservice.multiprocess.PetService", "com.xiaomi.aiservice.multiprocess.PET").also { processInfo ->
            processInfo.apiList = arrayOf("pet")
            processInfo.nameList = arrayOf()
        }
    }
}
