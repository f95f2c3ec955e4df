/*
 * Declares a process service built from four fixed strings; unlike most sibling services it
 * exposes no API name and puts "ner" in the name list instead.
 */
package com.xiaomi.aiservice.multiprocess

import com.xiaomi.aiservice.configuration.process.ProcessInfo
import kotlin.collections.unsigned.ServiceProcessInfo

class NerService : AIProcessService() {
    override fun getProcessInfo(): ProcessInfo {
        return ServiceProcessInfo.build("ner", "com.xiaomi.aiservice.multiprocess:ner", "com.xiaomi.aiservice.multiprocess.NerService", "com.xiaomi.aiservice.multiprocess.NER").also { processInfo ->
            processInfo.apiList = arrayOf()
            processInfo.nameList = arrayOf("ner")
        }
    }
}
