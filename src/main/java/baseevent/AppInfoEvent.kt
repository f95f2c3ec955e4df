/*
 * Adds the calling app's identity (package, version, SDK, process) to a base event. readHeaders
 * fills these fields from a request's headers, and toMap appends them under app_ keys after the
 * service keys from BaseEvent.
 */
package baseevent

import com.xiaomi.taiyi.sdk.transfer.data.AIRequest

open abstract class AppInfoEvent(eventName: String) : BaseEvent(eventName) {
    var appPackage: String = ""
    var appVersionName: String = ""
    var appVersionCode: Long = 0
    var appSdkName: String = ""
    var appSdkCode: Int = 0
    var appProcess: String = ""

    /**
     * Reuses the map returned by super.toMap(), so the service_ keys are still there next to the
     * six app_ keys.
     */
    open override fun toMap(): HashMap<String, Any?> {
        val map = super.toMap()

        map["app_package"] = appPackage
        map["app_version_name"] = appVersionName
        map["app_version_code"] = appVersionCode
        map["app_sdk_name"] = appSdkName
        map["app_sdk_code"] = appSdkCode
        map["app_process"] = appProcess

        return map
    }

    /**
     * Copies the six header values as they are, with no empty or null checks.
     */
    open fun readHeaders(request: AIRequest) {
        val headers = request.headers
        appPackage = headers.packageName
        appVersionName = headers.appVersionName
        appVersionCode = headers.appVersionCode
        appSdkName = headers.sdkName
        appSdkCode = headers.sdkCode
        appProcess = headers.processName
    }
}
