package engine

import ai.runtime.Logger
import android.os.SystemClock
import com.xiaomi.taiyi.sdk.transfer.core.IAICallback
import com.xiaomi.taiyi.sdk.transfer.data.AIRequest
import com.xiaomi.taiyi.sdk.transfer.data.AIResponse

/**
 * Ends an uninstallAsync call of AICoreProvider: puts the code into the response, logs it with the
 * time spent since [start] (elapsed realtime) and hands the response to the caller's callback, if
 * it gave one.
 */
class UninstallCallback(
    private val start: Long,
    private val request: AIRequest,
    private val apis: Array<String>,
    private val response: AIResponse,
    private val callback: IAICallback?
) : (Int) -> Unit {
    override fun invoke(code: Int) {
        response.code = code
        Logger.info(
            "AICoreProvider",
            "uninstallAsync ${apis.joinToString()} from ${request.headers.packageName} code $code " +
                "cost ${SystemClock.elapsedRealtime() - start}"
        )
        val client = callback ?: return
        runCatching { client.onResponse(response) }.onFailure {
            Logger.warn("AICoreProvider", "uninstallAsync onResponse error. ${it.message}")
        }
    }
}
