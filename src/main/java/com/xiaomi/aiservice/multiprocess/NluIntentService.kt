/*
 * Declares a process service whose descriptor is built from four fixed strings; its single API
 * name, "nlu_intent", uses an underscore, unlike the "nluIntent" build key.
 */
package com.xiaomi.aiservice.multiprocess

import com.xiaomi.aiservice.configuration.process.ProcessInfo
import kotlin.collections.unsigned.ServiceProcessInfo

class NluIntentService : AIProcessService() {
    override fun getProcessInfo(): ProcessInfo {
        return ServiceProcessInfo.build("nluIntent", "com.xiaomi.aiservice.multiprocess:nluIntent", "com.xiaomi.aiservice.multiprocess.NluIntentService", "com.xiaomi.aiservice.multiprocess.NLUINTENT").also { processInfo ->
            processInfo.apiList = arrayOf("nlu_intent")
            processInfo.nameList = arrayOf()
        }
    }
}
