package com.xiaomi.aiservice.multiprocess

import com.xiaomi.aiservice.configuration.process.ProcessInfo
import kotlin.collections.unsigned.a_2

class OcrService : AIProcessService() {
    override fun getProcessInfo(): ProcessInfo {
        return a_2.b("ocr", "com.xiaomi.aiservice.multiprocess:ocr", "com.xiaomi.aiservice.multiprocess.OcrService", "com.xiaomi.aiservice.multiprocess.OCR").also { processInfo ->
            processInfo.apiList = arrayOf("ocr", "ocr_ner" , "wechat_privacy_mosaic")
            processInfo.nameList = arrayOf("ocr")
        }
    }
}
