/*
 * Adapts OkHttp's asynchronous Callback so that a request's outcome becomes a result code. Both
 * callbacks measure time since startTime on the monotonic elapsedRealtime clock. They hand the
 * call result to ConfigUpdater's failure or response handler, then pass the returned code to the
 * stored callback. Fields are held as Any? and cast back to their concrete types on use.
 */
package app.stats

import android.content.Context
import android.os.SystemClock
import app.context.CallerInfo
import app.resource.RemoteResource
import com.xiaomi.aiservice.download.SceneDownloadManager
import com.xiaomi.aiservice.download.UpdateAndDownloadAction
import download.DownloadEntity
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class ConfigUpdateCallback private constructor(
    val callback: Any?,
    val context: Any?,
    val updateInfo: Any?,
    val startTime: Long,
    val scene: String
) : Callback {

    /**
     * OkHttp calls exactly one of these two methods per call. startTime must come from
     * SystemClock.elapsedRealtime, or the elapsed time reported here is meaningless.
     */
    override fun onFailure(call: Call, e: IOException) {
        val elapsedTime = SystemClock.elapsedRealtime() - startTime
        (callback as UpdateAndDownloadAction).invoke(ConfigUpdater.handleFailure(context as Context, updateInfo as CallerInfo, e, elapsedTime, scene))
    }

    /**
     * The response body is read inside handleResponse, on whatever thread OkHttp delivers the
     * response. The code it returns is what the callback receives.
     */
    override fun onResponse(call: Call, response: Response) {
        val elapsedTime = SystemClock.elapsedRealtime() - startTime
        (callback as UpdateAndDownloadAction).invoke(ConfigUpdater.handleResponse(context as Context, updateInfo as CallerInfo, response, elapsedTime, scene))
    }

    constructor(
        callback: UpdateAndDownloadAction?,
        configUpdater: ConfigUpdater,
        context: Context,
        updateInfo: CallerInfo,
        startTime: Long,
        scene: String
    ) : this(callback as Any?, context as Any?, updateInfo as Any?, startTime, scene)

    constructor(
        callback: SceneDownloadManager?,
        context: RemoteResource,
        updateInfo: DownloadEntity,
        startTime: Long,
        scene: String
    ) : this(
        callback as Any?,
        context as Any?,
        updateInfo as Any?,
        startTime,
        scene
    )
}
