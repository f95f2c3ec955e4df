/*
 * Declares a process service that passes four fixed strings to ServiceProcessInfo.build, then sets
 * "translate" as its only API name and leaves the name list empty.
 */
package com.xiaomi.aiservice.multiprocess

import com.xiaomi.aiservice.configuration.process.ProcessInfo
import kotlin.collections.unsigned.ServiceProcessInfo

class TranslateService : AIProcessService() {
    override fun getProcessInfo(): ProcessInfo {
        return ServiceProcessInfo.build("translate", "com.xiaomi.aiservice.multiprocess:translate", "com.xiaomi.aiservice.multiprocess.TranslateService", "com.xiaomi.aiservice.multiprocess.TRANSLATE").also { processInfo ->
            processInfo.apiList = arrayOf("translate")
            processInfo.nameList = arrayOf()
        }
    }
}
