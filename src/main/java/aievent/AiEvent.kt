/*
 * Builds a flat map describing one AI ability call, adding its own keys on top of the app and
 * service keys that the parent classes put in first. updateFrom fills the fields from a
 * request/response pair. toMap then refreshes the device readings and writes every field out.
 * copyTo carries all of these values over to another event, so a second event can reuse one call's
 * data.
 */
package aievent

import ai.runtime.AiEnvironment
import app.daemon.event.MonitorRegistry
import baseevent.AppInfoEvent
import com.xiaomi.taiyi.sdk.transfer.data.AIRequest
import com.xiaomi.taiyi.sdk.transfer.data.AIResponse

abstract class AiEvent(eventName: String) : AppInfoEvent(eventName) {
    var api: String = ""
    var apiLevel: Int = 0
    var name: String = ""
    var version: Long = 0
    var code: Int = 0
    var specCode: Int = 0
    /**
     * Starts at construction time, and updateFrom resets it to the moment that call runs.
     */
    var timestamp: Long = System.currentTimeMillis()

    var deviceTemperature = 0
    var batteryLevel = 0
    var chargeState = 0
    var networkName: String = ""
    var country: String = ""

    /**
     * Each call overwrites the five device fields with current readings from MonitorRegistry and
     * AiEnvironment before writing them, so values set on them by hand or by copyTo are lost here;
     * run_internal is always written as false.
     */
    override fun toMap(): HashMap<String, Any?> {
        val map = super.toMap()

        // Always the fixed value -273; no sensor reading is taken here.
        deviceTemperature = -273
        val batteryState = MonitorRegistry.batteryState
        batteryLevel = batteryState.level
        chargeState = batteryState.chargeStatus
        networkName = MonitorRegistry.activeNetworkType.name
        country = AiEnvironment.getRegion()

        map["api"] = api
        map["api_level"] = apiLevel
        map["name"] = name
        map["version"] = version
        map["code"] = code
        map["spec_code"] = specCode
        map["timestamp"] = timestamp
        map["run_internal"] = false

        map["temperature"] = deviceTemperature
        map["battery"] = batteryLevel
        map["charge"] = chargeState
        map["network"] = networkName
        map["country"] = country
        return map
    }

    /**
     * Service fields and the ability name, version and codes come from the response, while the app
     * fields and api come from the request. apiLevel is left untouched by this method.
     */
    fun updateFrom(request: AIRequest, response: AIResponse) {
        // BaseEvent
        servicePackage = response.headers.getPackageName()
        // Read from response.headers, not request.headers, which readHeaders uses for the matching
        // app fields.
        serviceVersionName = response.headers.getAppVersionName()
        serviceVersionCode = response.headers.getAppVersionCode()
        serviceSdkName = response.headers.getSdkName()
        serviceSdkCode = response.headers.getSdkCode()
        serviceProcess = response.headers.getProcessName()
        // AppInfoEvent
        readHeaders(request)
        // AiEvent
        api = request.headers.getAbilityApi()
        name = response.headers.getAbilityName()
        version = response.headers.getAbilityVersion()
        code = response.getCode()
        specCode = response.body.getSpecCode()
        timestamp = System.currentTimeMillis()
    }

    /**
     * Copies every mutable field of all three classes, but eventName is a constructor val, so the
     * target keeps its own event name.
     */
    fun copyTo(other: AiEvent) {
        // BaseEvent
        other.servicePackage = servicePackage
        other.serviceVersionName = serviceVersionName
        other.serviceVersionCode = serviceVersionCode
        other.serviceSdkName = serviceSdkName
        other.serviceSdkCode = serviceSdkCode
        other.serviceProcess = serviceProcess
        // AppInfoEvent
        other.appPackage = appPackage
        other.appVersionName = appVersionName
        other.appVersionCode = appVersionCode
        other.appSdkName = appSdkName
        other.appSdkCode = appSdkCode
        other.appProcess = appProcess
        // AiEvent
        other.api = api
        other.apiLevel = apiLevel
        other.name = name
        other.version = version
        other.code = code
        other.specCode = specCode
        other.timestamp = timestamp

        other.deviceTemperature = deviceTemperature
        other.batteryLevel = batteryLevel
        other.chargeState = chargeState
        other.networkName = networkName
        other.country = country
    }

    /**
     * An event with name "asr" and code 0 prints as ClassName[asr, 0].
     */
    override fun toString(): String {
        return javaClass.simpleName + "[" + name + ", " + code + "]"
    }
}
