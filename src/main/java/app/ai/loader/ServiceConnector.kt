/*
 * Binds to a service component and tracks that binding for many callers. init registers a callback
 * and then either replies at once on the main-thread handler (when already connecting, when the
 * connection is alive, or when the service is unsupported) or starts bindService;
 * ServiceConnectionHandler later fills in binder and state. connect wraps init for background
 * threads: it installs a fresh latch, blocks for up to timeoutMillis, and turns the outcome into a
 * binder plus a result code. destroy undoes the binding and clears the callbacks. state and binder
 * are volatile because binder events and callers run on different threads.
 */
package app.ai.loader

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import app.ai.format.TextHelper
import app.ai.task.DownloadEventTask
import app.ai.track.ThreadUtil
import com.xiaomi.taiyi.sdk.base.utils.SdkLog
import com.xiaomi.taiyi.sdk.common.AIVersion
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref

class ServiceConnector {
    val action: String?
    val component: ComponentName
    val timeoutMillis: Long
    val tag: String
    var context: Context? = null
    val handler = Handler(Looper.getMainLooper())
    /**
     * Replaced on each connect call; ConnectCallback counts down whichever latch this field holds
     * when it fires.
     */
    var connectLatch = CountDownLatch(1)
    @Volatile
    var state = STATE_DISCONNECTED
    @Volatile
    var binder: IBinder? = null
    val callbacks = CopyOnWriteArraySet<LoaderCallback>()
    val connection = ServiceConnectionHandler(0, this)
    val deathRecipient = DeathListener(0, this)

    constructor(
        action: String?,
        component: ComponentName,
        timeoutMillis: Long
    ) {
        this.tag = TextHelper.concat("ServiceConnector", component.toShortString(), "")
        this.action = action
        this.component = component
        this.timeoutMillis = timeoutMillis
    }

    fun init(
        context: Context,
        callback: LoaderCallback?,
        bundle: Bundle?
    ) {
        // An Application is kept as is; any other context contributes its applicationContext. Only
        // the first non-null context is ever stored.
        val appContext: Context? = (context as? Application) ?: context.applicationContext
        if (this.context == null) {
            this.context = appContext
        }
        callback?.let { callbacks.add(it) }
        if (this.state == STATE_CONNECTING) {
            SdkLog.i(this.tag, "init service connecting...")
            callback?.let {
                handler.post(ConnectTask(STATE_CONNECTING, it, 0, "", 0))
            }
            return
        }
        // A connected state whose binder is null or dead falls through and binds again.
        if (this.state == STATE_CONNECTED) {
            val h = binder
            if (h != null && h.isBinderAlive()) {
                SdkLog.i(this.tag, "init service connected")
                callback?.let {
                    handler.post(ConnectTask(STATE_CONNECTED, it, 0, "", 0))
                }
                return
            }
        }
        // appContext!! throws NullPointerException if applicationContext returned null.
        if (!AIVersion.isServiceSupport(appContext!!)) {
            this.state = STATE_ERROR
            SdkLog.e(this.tag, "init service not support!")
            callback?.let { it2 ->
                handler.post(ConnectTask(STATE_ERROR, it2, 10100, "init service not support!", 0))
            }
        } else {
            SdkLog.i(this.tag, "init service bind start")
            val intent = Intent(action).also { it.component = component }.also { if (bundle != null) it.putExtras(bundle) }
            val cpuCountLazy = ThreadUtil.cpuCountLazy
            val timeStamp = SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.getDefault()).format(Calendar.getInstance().time)
            // setIdentifier takes part in Intent filter equality, so each bind uses an intent
            // distinct from earlier ones.
            intent.setIdentifier(timeStamp)
            try {
                val flag = if (android.os.Build.VERSION.SDK_INT >= 34) 513 else 1
                // A false return is turned into an exception so that it reaches the same error
                // path, which reports 10105 to the callback.
                if (!appContext.bindService(intent, connection, flag)) {
                    throw IllegalStateException("bindService returned false")
                }
                this.state = STATE_CONNECTING
                postState(STATE_CONNECTING)
            } catch (th: Throwable) {
                this.state = STATE_ERROR
                TextHelper.logSdkError("init bind service error. ", th.message, this.tag)
                if (callback != null) {
                    val text = th.message ?: ""
                    handler.post(ConnectTask(STATE_ERROR, callback, 10105, text, 0))
                }
            }
        }
    }

    @Synchronized
    fun connect(
        context: Context,
        bundle: Bundle?
    ) : Pair<IBinder?, Int> {
        // Fast path: an alive binder with state 1 returns code 0 without blocking.
        val h = binder
        if (h != null && state == 1 && binder?.isBinderAlive() == true) {
            SdkLog.i(this.tag, "connect connected.")
            return Pair(h, 0)
        }
        // ServiceConnection callbacks and handler posts run on the main looper, so blocking there
        // would stall them; main-thread callers get 10300 and whatever binder is currently held.
        if (ThreadUtil.isMainThread) {
            SdkLog.e(this.tag, "connect on main thread!")
            return Pair(binder, 10300)
        }
        SdkLog.i(this.tag, "connect start")
        this.connectLatch = CountDownLatch(1)
        val result: Ref.IntRef = Ref.IntRef()
        val callback = ConnectCallback(this, result, 0)
        init(context, callback, bundle)
        try {
            // The boolean from await is ignored; a timeout is detected afterwards because binder
            // is still null.
            connectLatch.await(this.timeoutMillis, TimeUnit.MILLISECONDS)
        } catch (e: InterruptedException) {
            SdkLog.e(this.tag, "connect await error. " + e.message)
            if (binder == null) {
                result.element = 10301
            }
        }
        callbacks.remove(callback)
        // Example: a timeout with no callback code gives 10302, an error callback's code such as
        // 10105 is kept, and any non-null binder overrides the code to 0.
        if (binder == null && result.element == 0) {
            result.element = 10302
            SdkLog.e(this.tag, "connect await timeout " + this.timeoutMillis)
        } else if (binder != null) {
            result.element = 0
        }
        SdkLog.i(this.tag, "connect end. service = " + binder + " code =  " + result.element)
        return Pair(binder, result.element)
    }

    fun destroy() {
        // States 0 and 3 have nothing bound, so only the callback set is cleared.
        if (this.state == STATE_DISCONNECTED || this.state == STATE_ERROR) {
            SdkLog.d(this.tag, "destroy has disconnected")
        } else {
            SdkLog.i(this.tag, "destroy")
            this.state = STATE_DISCONNECTED
            postState(STATE_DISCONNECTED)
            runCatching {
                binder?.unlinkToDeath(deathRecipient, 0)
                context?.unbindService(connection)
            }.onFailure {
                SdkLog.w(this.tag, "unlinkToDeath or unbindService error. ${it.message}")
            }
            // binder is set to null even if unlinking or unbinding failed.
            this.binder = null
        }
        callbacks.clear()
    }

    fun postState(state: Int) {
        // Posted to the main looper, so listeners see the state change only after this call
        // returns.
        handler.post(DownloadEventTask("", state, 0, 1, this))
    }

    companion object {
        const val STATE_CONNECTED = 1
        const val STATE_CONNECTING = 2
        const val STATE_DISCONNECTED = 0
        const val STATE_ERROR = 3
    }
}
