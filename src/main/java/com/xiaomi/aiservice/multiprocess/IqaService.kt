package com.xiaomi.aiservice.multiprocess

import com.xiaomi.aiservice.configuration.process.ProcessInfo
import kotlin.collections.unsigned.a_2

class IqaService : AIProcessService() {
    override fun getProcessInfo(): ProcessInfo {
        // This entry lists the single api "iqa" and assigns an empty name list.
        return a_2.b("iqa", "com.xiaomi.aiservice.multiprocess:iqa", "com.xiaomi.aiservice.multiprocess.IqaService", "com.xiaomi.aiservice.multiprocess.IQA").also { processInfo ->
            processInfo.apiList = arrayOf("iqa")
            processInfo.nameList = arrayOf()
        }
    }
}
