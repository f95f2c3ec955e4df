/*
 * Declares a process service whose getProcessInfo builds a descriptor from four fixed strings,
 * then uses also to set "clip" as its only API name and an empty name list.
 */
package com.xiaomi.aiservice.multiprocess

import com.xiaomi.aiservice.configuration.process.ProcessInfo
import kotlin.collections.unsigned.ServiceProcessInfo

class ClipService : AIProcessService() {
    override fun getProcessInfo(): ProcessInfo {
        return ServiceProcessInfo.build("clip", "com.xiaomi.aiservice.multiprocess:clip", "com.xiaomi.aiservice.multiprocess.ClipService", "com.xiaomi.aiservice.multiprocess.CLIP").also { processInfo ->
            processInfo.apiList = arrayOf("clip")
            processInfo.nameList = arrayOf()
        }
    }
}
