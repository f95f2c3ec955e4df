/*
 * Reacts to two broadcasts. Boot completion schedules job 2004, which AIJobService maps to the
 * boot_launch action. A secret-code broadcast whose data equals a lazily built URI turns on debug
 * logging in both loggers. Any other action is only logged.
 */
package com.xiaomi.aiservice

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.xiaomi.taiyi.sdk.base.utils.SdkLog
import ai.runtime.Logger
import app.ai.task.ServiceProvider
import app.util.AppUtils

class BootReceiver: BroadcastReceiver() {

    companion object {
        val secretCodeUri by lazy(ServiceProvider(8))
    }

    override fun onReceive(context: Context, intent: Intent) {
        Logger.error("BootReceiver", "onReceive ${intent.action}")
        if ("android.intent.action.BOOT_COMPLETED" == intent.action) {
            Logger.error("BootReceiver", "onReceive ACTION_BOOT_COMPLETED update delay 2 min")
            // 120000 ms is the two minutes named in the log line above; 300000 ms is five minutes.
            AppUtils.scheduleDownloadJob(
                2004,
                120000L,
                300000L,
                context
            )
        } else if ("android.provider.Telephony.SECRET_CODE" == intent.action && secretCodeUri == intent.data) {
            // The secret dialer code turns on debug logging
            Logger.debugEnabled = true
            SdkLog.enable(true)
        }
    }
}
