/*
 * Receives the outcome of binding to the remote service for one queued request. Every path stamps
 * the bind end time and removes the request from the loader's pending map. On success it starts
 * the remote load; on disconnect, error or a failed load call it answers the AbilityNode directly
 * with an error response.
 */
package app.ai.remote

import app.ai.callback.AbilityNode
import app.ai.loader.LoaderCallback
import app.ai.track.DeviceUtil

import android.os.SystemClock

import com.xiaomi.taiyi.sdk.base.utils.SdkLog
import com.xiaomi.taiyi.sdk.transfer.data.AIRequest
import com.xiaomi.taiyi.sdk.transfer.data.AIResponse

internal class BindCallback(
    private val request: AIRequest,
    private val loader: RemoteAbilityLoader,
    private val callback: AbilityNode
) : LoaderCallback {

    override fun onConnected() {
        request.headers.putLong("track:end_bind", SystemClock.elapsedRealtime())
        loader.pendingRequests.remove(request.requestId)
        // Assumes the connector has set manager before calling onConnected; a null here throws
        // outside the try below.
        val manager = loader.connection.manager!!

        request.headers.putLong("track:start_load", SystemClock.elapsedRealtime())
        request.body.putInt("track:load_sys_mem", DeviceUtil.getMemAvailable())
        request.body.putInt("track:load_app_mem", DeviceUtil.getTotalPss())
        try {
            // LoadCallback stamps track:end_load and forwards the service's eventual response to
            // the same node.
            manager.loadAsync(request, LoadCallback(request, callback, 1))
        } catch (t: Throwable) {
            // A synchronous failure of the binder call gets the same end stamp LoadCallback would
            // write, then code 10101.
            request.headers.putLong("track:end_load", SystemClock.elapsedRealtime())
            SdkLog.e(loader.tag, "loadAsync onConnected exception: ${t.message}")
            val response = AIResponse.CREATOR.create(
                request, 10101
            )
            callback.onResponse(response)
        }
    }

    override fun onDisconnected() {
        val request = request
        request.headers.putLong("track:end_bind", SystemClock.elapsedRealtime())
        loader.pendingRequests.remove(request.requestId)
        val response = AIResponse.CREATOR.create(
            request, 10103
        )
        callback.onResponse(response)
    }

    override fun onError(code: Int, msg: String) {
        val request = request
        request.headers.putLong("track:end_bind", SystemClock.elapsedRealtime())
        loader.pendingRequests.remove(request.requestId)
        val response = AIResponse.CREATOR.create(
            request, code
        )
        callback.onResponse(response)
    }
}
