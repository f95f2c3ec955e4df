package com.xiaomi.aiservice.multiprocess

import com.xiaomi.aiservice.configuration.process.ProcessInfo
import kotlin.collections.unsigned.a_2

class Stub0Service : AIProcessService() {
    override fun getProcessInfo(): ProcessInfo {
        // Both lists below stay empty, so this entry declares no api and no name.
        return a_2.b("stub0", "com.xiaomi.aiservice.multiprocess:stub0", "com.xiaomi.aiservice.multiprocess.Stub0Service", "com.xiaomi.aiservice.multiprocess.STUB0").also { processInfo ->
            processInfo.apiList = arrayOf()
            processInfo.nameList = arrayOf()
        }
    }
}
