/*
 * Checks once whether the AI service supports tracking and, if so, posts a TrackReportTask to the
 * lazily created handler for each call. The trackStates map is shared with those tasks, which read
 * and update it per API name on the handler's thread.
 */
package app.ai.remote

import android.content.Context
import android.os.Handler
import app.ai.track.ValueProvider
import com.xiaomi.aiservice.configuration.LazyHolder
import com.xiaomi.taiyi.sdk.base.utils.SdkLog
import com.xiaomi.taiyi.sdk.common.AIVersion
import com.xiaomi.taiyi.sdk.core.AIAbility
import com.xiaomi.taiyi.sdk.core.ContextFactory
import com.xiaomi.taiyi.sdk.transfer.data.AIRequest
import com.xiaomi.taiyi.sdk.transfer.data.AIResponse
import track.TrackSession

class TrackManager(val context: Context) {
    val handler by lazy(ValueProvider(5))
    val trackStates = HashMap<String, TrackSession>()
    val enabled by lazy {
        AIVersion.isServiceSupport(context)
    }

    fun track(ability: AIAbility, request: AIRequest, response: AIResponse) {
        if (!enabled) {
            SdkLog.w("TrackManager", "track not support!")
            return
        }
        // Track settings and createRequest() are taken from the ability on the caller's thread
        // before posting; the task sees only those values.
        with(ability) {
            (handler as Handler).post(TrackReportTask(request, this@TrackManager, settings.trackSettings, response, createRequest()))
        }
    }

    companion object {
        val config = LazyHolder(ContextFactory.FACTORY)
    }
}
