/*
 * Declares a process service whose descriptor is built from four fixed strings; its one API name,
 * "icon_isr", is spelled with an underscore, unlike the "iconIsr" build key.
 */
package com.xiaomi.aiservice.multiprocess

import com.xiaomi.aiservice.configuration.process.ProcessInfo
import kotlin.collections.unsigned.ServiceProcessInfo

class IconIsrService : AIProcessService() {
    override fun getProcessInfo(): ProcessInfo {
        return ServiceProcessInfo.build("iconIsr", "com.xiaomi.aiservice.multiprocess:iconIsr", "com.xiaomi.aiservice.multiprocess.IconIsrService", "com.xiaomi.aiservice.multiprocess.ICONISR").also { processInfo ->
            processInfo.apiList = arrayOf("icon_isr")
            processInfo.nameList = arrayOf()
        }
    }
}
