package kotlin.collections.unsigned

import com.xiaomi.aiservice.configuration.process.ProcessInfo

/** Builds the ProcessInfo that an ability process service describes itself with. */
object a_2 {
    @JvmStatic
    fun b(id: String, process: String, name: String, action: String): ProcessInfo {
        return ProcessInfo().also {
            it.id = id
            it.process = process
            it.name = name
            it.action = action
        }
    }
}
