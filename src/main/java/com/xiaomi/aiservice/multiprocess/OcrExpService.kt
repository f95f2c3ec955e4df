/*
 * Declares a process service whose descriptor is built from four fixed strings; it serves two API
 * names, "ocr_plus" and the other listed one, with an empty name list.
 */
package com.xiaomi.aiservice.multiprocess

import com.xiaomi.aiservice.configuration.process.ProcessInfo
import kotlin.collections.unsigned.ServiceProcessInfo

class OcrExpService : AIProcessService() {
    override fun getProcessInfo(): ProcessInfo {
        return ServiceProcessInfo.build("ocrExp", "com.xiaomi.aiservice.multiprocess:ocrExp", "com.xiaomi.aiservice.multiprocess.OcrExpService", "com.xiaomi.aiservice.multiprocess.OCREXP").also { processInfo ->
            processInfo.apiList = arrayOf("ocr_plus", "ocr_baidu")
            processInfo.nameList = arrayOf()
        }
    }
}
