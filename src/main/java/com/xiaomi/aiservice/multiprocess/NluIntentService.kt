package com.xiaomi.aiservice.multiprocess

import com.xiaomi.aiservice.configuration.process.ProcessInfo
import kotlin.collections.unsigned.a_2

class NluIntentService : AIProcessService() {
    override fun getProcessInfo(): ProcessInfo {
        return a_2.b("nluIntent", "com.xiaomi.aiservice.multiprocess:nluIntent", "com.xiaomi.aiservice.multiprocess.NluIntentService", "com.xiaomi.aiservice.multiprocess.NLUINTENT").also { processInfo ->
            processInfo.apiList = arrayOf("nlu_intent")
            processInfo.nameList = arrayOf()
        }
    }
}
