package aievent

import com.xiaomi.taiyi.sdk.transfer.data.AIRequest
import com.xiaomi.taiyi.sdk.transfer.data.AIResponse

/**
 * The "ai_load" event: one ability load with its stage, cost, result and memory; the start values
 * are read when the event is sent.
 */
class LoadCostTrack : AiEvent("ai_load") {
    var stage: Int = 0
    var loadCost: Long = 0
    var loadCode: Int = 0
    var loadServiceMem: Int = 0
    var loadSysMem: Int = 0
    var startPss: Long = 0
    var startMemAvailable: Long = 0

    /** The load cost and service memory as the loader records them. */
    var cost: Long
        get() = loadCost
        set(value) { loadCost = value }
    var memory: Int
        get() = loadServiceMem
        set(value) { loadServiceMem = value }


    override fun toMap(): HashMap<String, Any?> {
        val map = super.toMap()
        map["stage"] = stage
        map["load_cost"] = loadCost
        map["load_code"] = loadCode
        map["load_service_mem"] = loadServiceMem
        map["load_sys_mem"] = loadSysMem
        map["start_pss"] = startPss
        map["start_mem_available"] = startMemAvailable
        return map
    }
}
