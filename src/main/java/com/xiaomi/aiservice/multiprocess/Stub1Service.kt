package com.xiaomi.aiservice.multiprocess

import com.xiaomi.aiservice.configuration.process.ProcessInfo
import kotlin.collections.unsigned.a_2

class Stub1Service : AIProcessService() {
    override fun getProcessInfo(): ProcessInfo {
        // Like Stub0Service, this entry declares nothing in apiList or nameList; only its strings
        // differ.
        return a_2.b("stub1", "com.xiaomi.aiservice.multiprocess:stub1", "com.xiaomi.aiservice.multiprocess.Stub1Service", "com.xiaomi.aiservice.multiprocess.STUB1").also { processInfo ->
            processInfo.apiList = arrayOf()
            processInfo.nameList = arrayOf()
        }
    }
}
