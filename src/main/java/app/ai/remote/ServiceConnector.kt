/*
 * Manages one bound connection to a remote AI service described by ServiceInfo. init binds on
 * first use and otherwise reports the current state to each new LoaderCallback; destroy unbinds
 * and drops the death link. State and callback notices are posted to the main looper as tasks, and
 * state and manager are volatile so writes on one thread are seen by the others.
 */
package app.ai.remote

import app.ai.loader.ConnectTask
import app.ai.loader.DeathListener
import app.ai.loader.LoaderCallback
import app.ai.loader.ServiceConnectionHandler
import app.ai.task.DownloadEventTask

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper

import com.xiaomi.taiyi.sdk.base.data.ServiceInfo
import com.xiaomi.taiyi.sdk.base.utils.SdkLog
import com.xiaomi.taiyi.sdk.common.AIVersion
import com.xiaomi.taiyi.sdk.transfer.core.IAIManager
import com.xiaomi.taiyi.sdk.transfer.data.AIRequest

import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.CountDownLatch

import kotlin.jvm.Volatile

internal class ServiceConnector(val info: ServiceInfo) {

    val tag = "ServiceConnection(${info.id})"
    val handler = Handler(Looper.getMainLooper())
    var latch = CountDownLatch(1)
    var context: Context? = null

    /**
     * Values as used here: 2 while a bind is in flight, 3 after the service is unsupported or
     * binding fails, 0 after destroy, and 1 is what isConnected requires.
     */
    @Volatile
    var state = 0

    @Volatile
    var manager: IAIManager? = null
    val callbacks = CopyOnWriteArraySet<LoaderCallback>()
    private val connectionListener = ServiceConnectionHandler(1, this)
    val deathListener = DeathListener(1, this)

    fun isConnected(): Boolean {
        // State alone is not enough: the manager's binder must still be alive, so a dead remote
        // process reads as not connected.
        return state == 1 && manager?.asBinder()?.isBinderAlive == true
    }

    fun destroy() {
        // States 0 and 3 have no binding to undo, yet callbacks are cleared in every case.
        if (state == 0 || state == 3) {
            SdkLog.d(tag, "destroy has disconnected")
        } else {
            SdkLog.i(tag, "destroy")
            state = 0
            notifyState(0, 0, "")
            try {
                manager?.asBinder()?.unlinkToDeath(deathListener, 0)
                context?.unbindService(connectionListener)
            } catch (t: Throwable) {
                SdkLog.w(tag, "unlinkToDeath or unbindService error. ${t.message}")
            }
            manager = null
        }
        callbacks.clear()
    }


    fun init(context: Context, callback: LoaderCallback) {
        val appContext = context as? Application ?: context.applicationContext
        // The first stored context is kept, so later init calls with other contexts do not change
        // which one destroy unbinds from.
        this.context = this.context ?: appContext
        // Added before any branch so a callback arriving during a bind is kept for the later
        // connection result.
        callbacks.add(callback)
        if (state == 2) {
            SdkLog.i(tag, "init service connecting...")
            postCallback(2, callback)
        } else if (isConnected()) {
            SdkLog.i(tag, "init service connected")
            postCallback(1, callback)
        } else if (!AIVersion.isServiceSupport(appContext)) {
            state = 3
            SdkLog.e(tag, "init service not support!")
            postCallback(
                3,
                callback,
                10100,
                "init service not support!"
            )
        } else {
            SdkLog.i(tag, "init service bind start")
            val intent = Intent(info.action)
            intent.component = ComponentName(info.packageName, info.name)
            val request = AIRequest.CREATOR.createServiceRequest(appContext)
            request.headers.setTime()
            intent.putExtra("request", request)
            // Setting the identifier from the request time makes each bind intent distinct under
            // Intent.filterEquals.
            intent.identifier = request.headers.formatTime
            try {
                // The flag value differs from API 34 onward; a false return is turned into an
                // exception so it reaches the 10107 branch.
                val flags = if (Build.VERSION.SDK_INT >= 34) 513 else 1
                if (!appContext.bindService(intent, connectionListener, flags)) {
                    throw IllegalStateException("bindService returned false")
                }
                state = 2
                notifyState(2, 0, "")
            } catch (e: SecurityException) {
                state = 3
                SdkLog.e(tag, "init bind service SecurityException. ${e.message}")
                postCallback(
                    3,
                    callback,
                    10105,
                    e.message.orEmpty()
                )
            } catch (t: Throwable) {
                state = 3
                SdkLog.e(tag, "init bind service error. ${t.message}")
                postCallback(
                    3,
                    callback,
                    10107,
                    t.message.orEmpty()
                )
            }
        }
    }

    // 通知连接状态变化
    fun notifyState(state: Int, code: Int, msg: String) {
        // Posted to the main-thread handler, so listeners see the change after the current call
        // returns.
        handler.post(DownloadEventTask(msg, state, code, 2, this))
    }

    fun postCallback(
        state: Int,
        callback: LoaderCallback,
        code: Int = 0,
        msg: String = ""
    ) {
        handler.post(ConnectTask(state, callback, code, msg, 1))
    }
}
