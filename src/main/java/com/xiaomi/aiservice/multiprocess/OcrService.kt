/*
 * Declares a process service whose descriptor is built from four fixed strings; it serves three
 * API names and, unlike most siblings, also puts "ocr" in the name list.
 */
package com.xiaomi.aiservice.multiprocess

import com.xiaomi.aiservice.configuration.process.ProcessInfo
import kotlin.collections.unsigned.ServiceProcessInfo

class OcrService : AIProcessService() {
    override fun getProcessInfo(): ProcessInfo {
        return ServiceProcessInfo.build("ocr", "com.xiaomi.aiservice.multiprocess:ocr", "com.xiaomi.aiservice.multiprocess.OcrService", "com.xiaomi.aiservice.multiprocess.OCR").also { processInfo ->
            processInfo.apiList = arrayOf("ocr", "ocr_ner" , "wechat_privacy_mosaic")
            processInfo.nameList = arrayOf("ocr")
        }
    }
}
