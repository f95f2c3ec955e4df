package loader

import com.xiaomi.taiyi.sdk.transfer.data.AIResponse

/** Receives the response of an AIAbility.post (or of an asynchronous stop). */
interface ResponseCallback {
    fun onResponse(response: AIResponse)
}
