/*
 * Binder callback that receives the remote load result, records track:end_load on the request
 * headers and passes the response unchanged to the waiting AbilityNode.
 */
package app.ai.remote

import app.ai.callback.AbilityNode

import android.os.SystemClock

import com.xiaomi.taiyi.sdk.transfer.core.IAICallback
import com.xiaomi.taiyi.sdk.transfer.data.AIRequest
import com.xiaomi.taiyi.sdk.transfer.data.AIResponse

internal class LoadCallback(
    private val request: AIRequest,
    private val callback: AbilityNode,
    private val mode: Int = 0
) : IAICallback.Stub() {

    /**
     * When invoked by the remote process this runs on a binder thread, so the AbilityNode is
     * called off the main thread.
     */
    override fun onResponse(response: AIResponse) {
        when (mode) {
            0 -> request.headers.putLong("track:end_load", SystemClock.elapsedRealtime())
            else -> request.headers.putLong("track:end_load", SystemClock.elapsedRealtime())
        }
        callback.onResponse(response)
    }
}
