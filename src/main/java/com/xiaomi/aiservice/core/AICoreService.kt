/*
 * Bound service that hands out its AICoreEngine as the binder, but only when the binding intent
 * carries an AIRequest under "request". The engine exists from onCreate until onDestroy; outside
 * that window onBind returns null.
 */
package com.xiaomi.aiservice.core

import android.app.Service
import android.content.Intent
import android.os.IBinder
import ai.runtime.Logger
import com.xiaomi.taiyi.sdk.transfer.data.AIRequest
import engine.AICoreEngine

class AICoreService : Service() {

    var manager: AICoreEngine? = null

    override fun onBind(intent: Intent?): IBinder? {
        val request =
            intent?.getParcelableExtra("request", AIRequest::class.java) ?: return null
        Logger.debug("AICoreService", "onBind $intent $request")
        return manager
    }

    override fun onCreate() {
        super.onCreate()
        Logger.info("AICoreService", "onCreate")
        manager = AICoreEngine(applicationContext)
    }

    override fun onDestroy() {
        super.onDestroy()
        manager = null
    }

}
