/*
 * Declares a process service whose descriptor is built from four fixed strings, then lists
 * "siglip" as its only API name and leaves the name list empty.
 */
package com.xiaomi.aiservice.multiprocess

import com.xiaomi.aiservice.configuration.process.ProcessInfo
import kotlin.collections.unsigned.ServiceProcessInfo

class SiglipService : AIProcessService() {
    override fun getProcessInfo(): ProcessInfo {
        return ServiceProcessInfo.build("siglip", "com.xiaomi.aiservice.multiprocess:siglip", "com.xiaomi.aiservice.multiprocess.SiglipService", "com.xiaomi.aiservice.multiprocess.SIGLIP").also { processInfo ->
            processInfo.apiList = arrayOf("siglip")
            processInfo.nameList = arrayOf()
        }
    }
}
