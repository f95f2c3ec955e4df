/*
 * Holds the service-side identity fields shared by every event. It serializes them into a fresh
 * map that subclasses extend.
 */
package baseevent

import ai.runtime.AiEnvironment

abstract class BaseEvent(val eventName: String) {
    /**
     * These defaults are read from AiEnvironment once, when each event is constructed.
     */
    var servicePackage: String = AiEnvironment.PACKAGE_NAME
    var serviceVersionName: String = AiEnvironment.getRegionCode()
    var serviceVersionCode: Long = AiEnvironment.getDurationLimit()
    var serviceSdkName: String = "1.0.6-f61112e-260120-SNAPSHOT01"
    var serviceSdkCode: Int = 106
    var serviceProcess: String = ""

    /**
     * A new HashMap is built on each call, so keys added by subclasses never reach maps returned
     * earlier.
     */
    open fun toMap(): HashMap<String, Any?> {
        val map = HashMap<String, Any?>()

        map["service_package"] = servicePackage
        map["service_version_name"] = serviceVersionName
        map["service_version_code"] = serviceVersionCode
        map["service_sdk_name"] = serviceSdkName
        map["service_sdk_code"] = serviceSdkCode
        map["service_process"] = serviceProcess

        return map
    }
}
