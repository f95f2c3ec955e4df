package manager

import com.xiaomi.taiyi.sdk.transfer.data.AIRequest
import loader.ResponseCallback

/** Unbinds the named ability on the manager's executor and hands the unbind response to the callback. */
class StopRunnable(
    private val callback: ResponseCallback,
    private val manager: AIManager,
    private val name: String,
    private val request: AIRequest
) : Runnable {
    override fun run() {
        callback.onResponse(manager.unbind(request, name))
    }
}
