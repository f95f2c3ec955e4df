/*
 * Declares a process service whose descriptor is built from four fixed strings, with both the API
 * list and the name list set to empty arrays.
 */
package com.xiaomi.aiservice.multiprocess

import com.xiaomi.aiservice.configuration.process.ProcessInfo
import kotlin.collections.unsigned.ServiceProcessInfo

class Stub0Service : AIProcessService() {
    override fun getProcessInfo(): ProcessInfo {
        return ServiceProcessInfo.build("stub0", "com.xiaomi.aiservice.multiprocess:stub0", "com.xiaomi.aiservice.multiprocess.Stub0Service", "com.xiaomi.aiservice.multiprocess.STUB0").also { processInfo ->
            processInfo.apiList = arrayOf()
            processInfo.nameList = arrayOf()
        }
    }
}
