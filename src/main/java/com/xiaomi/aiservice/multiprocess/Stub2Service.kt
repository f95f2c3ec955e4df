/*
 * Declares a process service whose descriptor is built from four fixed strings, with both the API
 * list and the name list set to empty arrays.
 */
package com.xiaomi.aiservice.multiprocess

import com.xiaomi.aiservice.configuration.process.ProcessInfo
import kotlin.collections.unsigned.ServiceProcessInfo

class Stub2Service : AIProcessService() {
    override fun getProcessInfo(): ProcessInfo {
        return ServiceProcessInfo.build("stub2", "com.xiaomi.aiservice.multiprocess:stub2", "com.xiaomi.aiservice.multiprocess.Stub2Service", "com.xiaomi.aiservice.multiprocess.STUB2").also { processInfo ->
            processInfo.apiList = arrayOf()
            processInfo.nameList = arrayOf()
        }
    }
}
