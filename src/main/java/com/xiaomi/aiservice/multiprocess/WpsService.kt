/*
 * Declares a process service whose descriptor is built from four fixed strings, then lists "wps"
 * as its only API name and leaves the name list empty.
 */
package com.xiaomi.aiservice.multiprocess

import com.xiaomi.aiservice.configuration.process.ProcessInfo
import kotlin.collections.unsigned.ServiceProcessInfo

class WpsService : AIProcessService() {
    override fun getProcessInfo(): ProcessInfo {
        return ServiceProcessInfo.build("wps", "com.xiaomi.aiservice.multiprocess:wps", "com.xiaomi.aiservice.multiprocess.WpsService", "com.xiaomi.aiservice.multiprocess.WPS").also { processInfo ->
            processInfo.apiList = arrayOf("wps")
            processInfo.nameList = arrayOf()
        }
    }
}
