/*
 * Holds one config update outcome and adds each field to the base event's map under a snake_case
 * key. Every field starts as an empty string or zero, so fields left unset still appear in the
 * map.
 */
package app.telemetry

import baseevent.BaseEvent

/**
 * The "ai_config_update" event: the outcome of one cloud config update, built by
 * ConfigUpdater.reportUpdateEvent and tracked through TaskRunnable2 kind 22.
 */
class ConfigUpdateEvent(eventName: String) : BaseEvent(eventName) {
    var scene: String = ""
    var networkType: String = ""
    var sdkVersion: String = ""
    var packageName: String = ""
    var callerName: String = ""
    var versionName: String = ""
    var versionCode: Long = 0
    var fingerprint: String = ""
    var uid: Int = 0
    var code: Int = 0
    var modifyTime: Long = 0
    var cost: Long = 0

    override fun toMap(): HashMap<String, Any?> {
        // The base map is filled first, so any key of the same name that it holds is overwritten
        // below.
        val map = super.toMap()
        map["scene"] = scene
        map["network_type"] = networkType
        map["sdk_version"] = sdkVersion
        map["package_name"] = packageName
        map["caller_name"] = callerName
        map["version_name"] = versionName
        map["version_code"] = versionCode
        map["fingerprint"] = fingerprint
        map["uid"] = uid
        map["code"] = code
        map["modify_time"] = modifyTime
        map["cost"] = cost
        return map
    }
}
