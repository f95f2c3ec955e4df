package aievent

import com.xiaomi.taiyi.sdk.transfer.data.AIRequest
import com.xiaomi.taiyi.sdk.transfer.data.AIResponse

/**
 * The "ai_proc" event: one ability run (or a sample of runs) with its run cost and memory; the
 * start values are read when the event is sent.
 */
class AppProcTrack : AiEvent("ai_proc") {
    var count: Int = 0
    var sample: Int = 1
    var method: String = ""
    var runCost: Long = 0
    var memoryUsage: Int = 0
    var loadServiceMem: Int = 0
    var loadSysMem: Int = 0
    var startPss: Long = 0
    var startMemAvailable: Long = 0


    override fun toMap(): HashMap<String, Any?> {
        val map = super.toMap()
        map["count"] = count
        map["sample"] = sample
        map["method"] = method
        map["run_cost"] = runCost
        map["proc_service_mem"] = memoryUsage
        map["load_service_mem"] = loadServiceMem
        map["load_sys_mem"] = loadSysMem
        map["start_pss"] = startPss
        map["start_mem_available"] = startMemAvailable
        return map
    }
}
