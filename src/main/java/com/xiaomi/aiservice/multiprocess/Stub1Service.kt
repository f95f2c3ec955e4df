/*
 * Declares a process service whose descriptor is built from four fixed strings, with both the API
 * list and the name list set to empty arrays.
 */
package com.xiaomi.aiservice.multiprocess

import com.xiaomi.aiservice.configuration.process.ProcessInfo
import kotlin.collections.unsigned.ServiceProcessInfo

class Stub1Service : AIProcessService() {
    override fun getProcessInfo(): ProcessInfo {
        return ServiceProcessInfo.build("stub1", "com.xiaomi.aiservice.multiprocess:stub1", "com.xiaomi.aiservice.multiprocess.Stub1Service", "com.xiaomi.aiservice.multiprocess.STUB1").also { processInfo ->
            processInfo.apiList = arrayOf()
            processInfo.nameList = arrayOf()
        }
    }
}
