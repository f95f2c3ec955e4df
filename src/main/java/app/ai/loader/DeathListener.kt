package app.ai.loader

import android.os.IBinder
import com.xiaomi.taiyi.sdk.base.utils.SdkLog

/** Drops a connection whose service died. kind 0: owner is this package's ServiceConnector, else app.ai.remote.ServiceConnector. */
class DeathListener(private val kind: Int, private val owner: Any) : IBinder.DeathRecipient {
    override fun binderDied() {
        if (kind == 0) {
            val connector = owner as ServiceConnector
            SdkLog.w(connector.tag, "binderDied")
            connector.destroy()
        } else {
            val connector = owner as app.ai.remote.ServiceConnector
            SdkLog.w(connector.tag, "binderDied")
            connector.destroy()
        }
    }
}
