/*
 * Declares a process service whose descriptor is built from four fixed strings; "segment" appears
 * in both the API list and the name list, one entry in each.
 */
package com.xiaomi.aiservice.multiprocess

import com.xiaomi.aiservice.configuration.process.ProcessInfo
import kotlin.collections.unsigned.ServiceProcessInfo

class SegmentService : AIProcessService() {
    override fun getProcessInfo(): ProcessInfo {
        return ServiceProcessInfo.build("segment", "com.xiaomi.aiservice.multiprocess:segment", "com.xiaomi.aiservice.multiprocess.SegmentService", "com.xiaomi.aiservice.multiprocess.SEGMENT").also { processInfo ->
            processInfo.apiList = arrayOf("segment")
            processInfo.nameList = arrayOf("segment")
        }
    }
}
