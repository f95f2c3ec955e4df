/*
 * Describes one app call as a flat event map. The plain fields hold request settings, timings and
 * memory readings, and six properties forward to inherited base fields. toMap adds this event's
 * own keys on top of the base map.
 */
package track

import aievent.AiEvent

/**
 * The "ai_app_proc" event: the call record an app sends (AIDataProvider app_proc_track), with its
 * costs and memory. The caller's package and SDK, the ability level and the service SDK version
 * are kept in the fields of the base events, so copyTo hands them on.
 */
class ProcTrackEvent(eventName: String) : AiEvent(eventName) {
    var method: String = ""
    var sample: Int = 1
    var basePath: String = ""
    var regionCode: String = ""
    var durationLimit: Long = 0
    var enableLoad: Boolean = false
    var bindCost: Long = 0
    var loadCost: Long = 0
    var appPreCost: Long = 0
    var appPostCost: Long = 0
    var servicePreCost: Long = 0
    var servicePostCost: Long = 0
    var totalCost: Long = 0
    var runCost: Long = 0
    var runInternal: Boolean = false
    /**
     * Memory figures are Int while costs are Long; toMap stores each value with its own type.
     */
    var loadAppMem: Int = 0
    var loadServiceMem: Int = 0
    var loadSysMem: Int = 0
    var procAppMem: Int = 0
    var procServiceMem: Int = 0
    var procSysMem: Int = 0

    /**
     * These six properties keep no state of their own: each reads and writes an inherited field,
     * so setting packageName changes appPackage itself.
     */
    var packageName: String
        get() = appPackage
        set(value) { appPackage = value }
    var sdkCode: Int
        get() = appSdkCode
        set(value) { appSdkCode = value }
    var sdkName: String
        get() = appSdkName
        set(value) { appSdkName = value }
    var level: Int
        get() = apiLevel
        set(value) { apiLevel = value }
    var versionCode: Int
        get() = serviceSdkCode
        set(value) { serviceSdkCode = value }
    var versionName: String
        get() = serviceSdkName
        set(value) { serviceSdkName = value }

    override fun toMap(): HashMap<String, Any?> {
        // Starts from the base event's map, so if a key set below has the same name as a base key,
        // it replaces the base value.
        val map = super.toMap()
        map["method"] = method
        map["sample"] = sample
        map["base_path"] = basePath
        map["region_code"] = regionCode
        map["duration_limit"] = durationLimit
        map["enable_load"] = enableLoad
        map["bind_cost"] = bindCost
        map["load_cost"] = loadCost
        map["app_pre_cost"] = appPreCost
        map["app_post_cost"] = appPostCost
        map["service_pre_cost"] = servicePreCost
        map["service_post_cost"] = servicePostCost
        map["total_cost"] = totalCost
        // Written as stored; toMap does not derive total_cost from the other costs.
        map["run_cost"] = runCost
        map["run_internal"] = runInternal
        map["load_app_mem"] = loadAppMem
        map["load_service_mem"] = loadServiceMem
        map["load_sys_mem"] = loadSysMem
        map["proc_app_mem"] = procAppMem
        map["proc_service_mem"] = procServiceMem
        map["proc_sys_mem"] = procSysMem
        return map
    }
}
