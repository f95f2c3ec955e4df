/*
 * Declares a process service whose descriptor is built from four fixed strings; here the API name
 * "ner_travel" matches the first build key exactly, and the name list stays empty.
 */
package com.xiaomi.aiservice.multiprocess

import com.xiaomi.aiservice.configuration.process.ProcessInfo
import kotlin.collections.unsigned.ServiceProcessInfo

class Ner_travelService : AIProcessService() {
    override fun getProcessInfo(): ProcessInfo {
        return ServiceProcessInfo.build("ner_travel", "com.xiaomi.aiservice.multiprocess:ner_travel", "com.xiaomi.aiservice.multiprocess.Ner_travelService", "com.xiaomi.aiservice.multiprocess.NER_TRAVEL").also { processInfo ->
            processInfo.apiList = arrayOf("ner_travel")
            processInfo.nameList = arrayOf()
        }
    }
}
