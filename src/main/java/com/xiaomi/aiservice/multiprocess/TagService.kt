/*
 * Declares a process service whose descriptor is built from four fixed strings, then lists "tag"
 * as its only API name and leaves the name list empty.
 */
package com.xiaomi.aiservice.multiprocess

import com.xiaomi.aiservice.configuration.process.ProcessInfo
import kotlin.collections.unsigned.ServiceProcessInfo

class TagService : AIProcessService() {
    override fun getProcessInfo(): ProcessInfo {
        return ServiceProcessInfo.build("tag", "com.xiaomi.aiservice.multiprocess:tag", "com.xiaomi.aiservice.multiprocess.TagService", "com.xiaomi.aiservice.multiprocess.TAG").also { processInfo ->
            processInfo.apiList = arrayOf("tag")
            processInfo.nameList = arrayOf()
        }
    }
}
