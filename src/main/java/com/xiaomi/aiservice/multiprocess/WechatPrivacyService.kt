/*
 * Declares a process service whose descriptor is built from four fixed strings, then sets one API
 * name, "wechat_privacy", spelled with an underscore unlike its build key, and leaves names empty.
 */
package com.xiaomi.aiservice.multiprocess

import com.xiaomi.aiservice.configuration.process.ProcessInfo
import kotlin.collections.unsigned.ServiceProcessInfo

class WechatPrivacyService : AIProcessService() {
    override fun getProcessInfo(): ProcessInfo {
        return ServiceProcessInfo.build("wechatPrivacy", "com.xiaomi.aiservice.multiprocess:wechatPrivacy", "com.xiaomi.aiservice.multiprocess.WechatPrivacyService", "com.xiaomi.aiservice.multiprocess.WECHATPRIVACY").also { processInfo ->
            processInfo.apiList = arrayOf("wechat_privacy")
            processInfo.nameList = arrayOf()
        }
    }
}
