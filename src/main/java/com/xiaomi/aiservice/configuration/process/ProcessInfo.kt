/*
 * Describes one service process by id, process, service name, action and two string arrays, and
 * builds a ServiceInfo from it. default() fills in the plugin process values and leaves both
 * arrays empty.
 */
package com.xiaomi.aiservice.configuration.process

import android.content.Context
import com.xiaomi.taiyi.sdk.base.data.ServiceInfo
import com.xiaomi.taiyi.sdk.transfer.data.AIHeaders
import device.info.DeviceInfo

class ProcessInfo {
    var id: String = ""
    var process: String = ""
    var name: String = ""
    var action: String = ""
    var apiList: Array<String> = arrayOf()
    var nameList: Array<String> = arrayOf()

    companion object {
        fun default(): ProcessInfo {
            return ProcessInfo().apply {
                id = "plugin"
                process = "com.xiaomi.aiservice.multiprocess:plugin"
                name = "com.xiaomi.aiservice.multiprocess.PluginService"
                action = "com.xiaomi.aiservice.multiprocess.PLUGIN"
            }
        }
    }

    fun getServiceInfo(context: Context): ServiceInfo {
        // pack is replaced with a new AIHeaders built from the context, and the debugFlag value is
        // then stored under aiservice_signature_type.
        return ServiceInfo(id, name, action, context.packageName).apply {
            pack = AIHeaders(context)
            pack.putString("aiservice_signature_type", DeviceInfo.debugFlag.value as String)
        }
    }

    override fun toString(): String {
        return "${id}:${apiList.contentToString()}:${nameList.contentToString()}"
    }
}
