package com.xiaomi.aiservice.multiprocess

import com.xiaomi.aiservice.configuration.process.ProcessInfo
import kotlin.collections.unsigned.a_2

class WechatPrivacyService : AIProcessService() {
    override fun getProcessInfo(): ProcessInfo {
        return a_2.b("wechatPrivacy", "com.xiaomi.aiservice.multiprocess:wechatPrivacy", "com.xiaomi.aiservice.multiprocess.WechatPrivacyService", "com.xiaomi.aiservice.multiprocess.WECHATPRIVACY").also { processInfo ->
            processInfo.apiList = arrayOf("wechat_privacy")
            processInfo.nameList = arrayOf()
        }
    }
}
