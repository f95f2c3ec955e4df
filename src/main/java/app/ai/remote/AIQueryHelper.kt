/*
 * Sends one-shot queries to the remote AI service through its content provider's call method and
 * turns every outcome into an AIResponse. queryByCall does the transport and gives each failure
 * stage its own error code on a response created from the request. The three public helpers only
 * build a request, name a sub-method and read the result, and each blocks on a cross-process call,
 * hence the worker-thread marking.
 */
package app.ai.remote

import android.content.Context
import android.os.Bundle
import android.os.DeadObjectException

import androidx.annotation.WorkerThread

import com.xiaomi.taiyi.sdk.base.data.AIDetail
import com.xiaomi.taiyi.sdk.base.utils.SdkLog
import com.xiaomi.taiyi.sdk.common.AIVersion
import com.xiaomi.taiyi.sdk.transfer.data.AIRequest
import com.xiaomi.taiyi.sdk.transfer.data.AIResponse

/**
 * query remote ai-service
 */
internal object AIQueryHelper {

    /**
     * Never throws to the caller: every failure returns a response built from the request whose
     * code tells which stage failed (support check, acquiring the client, the call, or unpacking),
     * so callers only inspect code and body.
     */
    fun queryByCall(context: Context, request: AIRequest, subMethod: String): AIResponse {
        if (!AIVersion.isServiceSupport(context)) {
            SdkLog.e("AIQuery", "queryByCall service not support!")
            return AIResponse.CREATOR.create(request).apply {
                code = 10100
            }
        }
        // An unstable client lets a crash of the provider process surface as an exception here
        // instead of taking this process down; a null client is mapped to 10202.
        val (provider, code) = try {
            val client = context.contentResolver
                .acquireUnstableContentProviderClient("com.xiaomi.aiservice.authority.open")
            client to if (client == null) 10202 else 0
        } catch (e: DeadObjectException) {
            SdkLog.e("AIQuery", "queryByCall $subMethod DeadObjectException. ${e.message}")
            null to 10201
        } catch (e: RuntimeException) {
            SdkLog.e("AIQuery", "queryByCall $subMethod RuntimeException. ${e.message}")
            val codeResult = if (e.message?.contains("Permission") == true) {
                10213
            } else {
                10200
            }
            null to codeResult
        } catch (t: Throwable) {
            SdkLog.e("AIQuery", "queryByCall $subMethod Throwable. ${t.message}")
            null to 10203
        }
        if (provider == null) {
            return AIResponse.CREATOR.create(request).apply {
                this.code = code
            }
        }
        val arg = Bundle().apply {
            putString("sub_method", subMethod)
            putParcelable("request", request)
        }
        return try {
                val bundle = provider.call(
                    "com.xiaomi.aiservice.authority.open", "query", "", arg
                ) ?: return AIResponse.CREATOR.create(request).apply {
                    this.code = 10205
                }
                // The bundle needs this class loader to unparcel the AIResponse class when it is
                // read below.
                bundle.classLoader = AIQueryHelper::class.java.classLoader
                bundle.getParcelable("response", AIResponse::class.java)
                    ?: AIResponse.CREATOR.create(request).apply {
                        this.code = 10206
                    }
            } catch (e: DeadObjectException) {
                SdkLog.e("AIQuery", "queryByCall $subMethod Dead. ${e.message}")
                AIResponse.CREATOR.create(request).apply {
                    this.code = 10207
                }
            } catch (t: Throwable) {
                SdkLog.e("AIQuery", "queryByCall $subMethod Error. ${t.message}")
                AIResponse.CREATOR.create(request).apply {
                    this.code = 10208
                }
            } finally {
                provider.close()
            }
        }

        @WorkerThread
        fun getAIDetails(context: Context, request: AIRequest): AIDetail? {
            val api = request.api
            if (api.isEmpty()) {
                SdkLog.e("AIQuery", "getAIDetails $api empty!")
                return null
            }
            val response = queryByCall(context, request, "getAIDetail")
            if (!response.isSuccessful) {
                SdkLog.e("AIQuery", "getAIDetails $api failed! ${response.code}")
            }
            return AIDetail.parse(api, response)
        }

        @WorkerThread
        fun getPrivacyStatus(context: Context): Boolean {
            val request = AIRequest.CREATOR.createProviderRequest(context)
            val response = queryByCall(context, request, "getPrivacyStatus")
            // Falls back to false when the response body has no privacyStatus entry; the response
            // code is not checked.
            return response.body.getBoolean("privacyStatus", false)
        }

        @WorkerThread
        fun setPrivacyStatus(context: Context, status: Boolean) {
            val request = AIRequest.CREATOR.createProviderRequest(context)
            // The new status travels in the request body, and the call's result is not reported
            // back to the caller.
            request.body.putBoolean("privacyStatus", status)
            val response = queryByCall(context, request, "setPrivacyStatus")
            response.code
        }
}
