package com.xiaomi.aiservice.multiprocess

import com.xiaomi.aiservice.configuration.process.ProcessInfo
import kotlin.collections.unsigned.a_2

class NluService : AIProcessService() {
    override fun getProcessInfo(): ProcessInfo {
        return a_2.b("nlu", "com.xiaomi.aiservice.multiprocess:nlu", "com.xiaomi.aiservice.multiprocess.NluService", "com.xiaomi.aiservice.multiprocess.NLU").also { processInfo ->
            processInfo.apiList = arrayOf("nlu")
            processInfo.nameList = arrayOf()
        }
    }
}
