/*
 * Declares a process service whose descriptor is built from four fixed strings; its single API
 * name, "nfc_wifi", differs from the "nfc" key passed to build.
 */
package com.xiaomi.aiservice.multiprocess

import com.xiaomi.aiservice.configuration.process.ProcessInfo
import kotlin.collections.unsigned.ServiceProcessInfo

class NfcService : AIProcessService() {
    override fun getProcessInfo(): ProcessInfo {
        return ServiceProcessInfo.build("nfc", "com.xiaomi.aiservice.multiprocess:nfc", "com.xiaomi.aiservice.multiprocess.NfcService", "com.xiaomi.aiservice.multiprocess.NFC").also { processInfo ->
            processInfo.apiList = arrayOf("nfc_wifi")
            processInfo.nameList = arrayOf()
        }
    }
}
