/*
 * Receives Android binding events for a connector and drives that connector's state and
 * notifications. With kind 0 it serves this package's ServiceConnector: it stores the raw binder,
 * links it for death, and posts either state 1 or a 10101 error. Any other kind serves the remote
 * connector: it casts the binder to IAIManager, checks the context, then calls authorize, and
 * keeps the manager only when the returned code is 0. Disconnect and binding death both log and
 * then hand cleanup to the owner's destroy.
 */
package app.ai.loader

import android.content.ComponentName
import android.content.ServiceConnection
import android.os.IBinder
import app.ai.format.TextHelper
import com.xiaomi.taiyi.sdk.base.utils.SdkLog
import com.xiaomi.taiyi.sdk.transfer.core.IAIManager
import com.xiaomi.taiyi.sdk.transfer.data.AIRequest
import app.ai.task.DownloadEventTask

class ServiceConnectionHandler(
    private val kind: Int,
    private val owner: Any
) : ServiceConnection {

    override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
        when (kind) {
            0 -> {
                val owner2 = owner as ServiceConnector

                // The binder is stored before the null check, so a null binder also clears any
                // binder held from before.
                owner2.binder = binder
                SdkLog.i(owner2.tag, "onServiceConnected $binder")

                if (binder == null) {
                    owner2.state = 3
                    owner2.handler.post(DownloadEventTask("service null", 3, 10101, 1, owner2))
                } else {
                    // From here on, death of the service process is delivered to
                    // owner2.deathRecipient.
                    binder.linkToDeath(owner2.deathRecipient, 0)
                    owner2.state = 1
                    owner2.postState(1)
                }
            }
            else -> {
                val owner2 = owner as app.ai.remote.ServiceConnector
                var manager: IAIManager? = null
                try {
                    manager = IAIManager.Stub.asInterface(binder)
                } catch (th: Throwable) {
                    TextHelper.logSdkError("onServiceConnected cast error. ", th.message, owner2.tag)
                }

                SdkLog.i(owner2.tag, "onServiceConnected $manager")
                if (manager == null) {
                    owner2.state = 3
                    owner2.notifyState(3, 10101, "service cast error")
                    return
                }

                val appContext = owner2.context
                if (appContext == null) {
                    owner2.state = 3
                    owner2.notifyState(3, 10108, "app is null")
                    return
                }

                // 10110 stays the code when authorize throws, so an exception counts as a failed
                // authorization instead of escaping this callback.
                var code = 10110
                try {
                    code = manager.authorize(AIRequest.CREATOR.createServiceRequest(appContext)).getCode()
                } catch (th2: Throwable) {
                    TextHelper.logSdkError("authorize error. ", th2.message, owner2.tag)
                }

                if (code != 0) {
                    owner2.state = 3
                    owner2.notifyState(3, code, "authorize failed")
                    return
                }

                // The manager is published only after authorization succeeds; every failure path
                // leaves owner2.manager as it was.
                owner2.manager = manager
                manager?.asBinder()?.linkToDeath(owner2.deathListener, 0)
                owner2.state = 1
                owner2.notifyState(1, code, "")
            }
        }
    }

    override fun onServiceDisconnected(name: ComponentName?) {
        when (kind) {
            0 -> {
                val owner2 = owner as ServiceConnector
                SdkLog.w(owner2.tag, "onServiceDisconnected $name")
                // For this package's connector, destroy unbinds only when state is neither 0 nor
                // 3, so a second disconnect or death event only clears the callbacks.
                owner2.destroy()
            }
            else -> {
                val owner2 = owner as app.ai.remote.ServiceConnector
                SdkLog.w(owner2.tag, "onServiceDisconnected $name")
                owner2.destroy()
            }
        }
    }

    override fun onBindingDied(name: ComponentName?) {
        when (kind) {
            0 -> {
                val owner2 = owner as ServiceConnector
                SdkLog.w(owner2.tag, "onBindingDied $name")
                owner2.destroy()
            }
            else -> {
                val owner2 = owner as app.ai.remote.ServiceConnector
                SdkLog.w(owner2.tag, "onBindingDied $name")
                owner2.destroy()
            }
        }
    }
}
