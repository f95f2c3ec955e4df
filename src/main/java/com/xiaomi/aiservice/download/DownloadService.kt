/*
 * Bound service that gives authorized callers the shared download engine as their binder and
 * tracks them by uid:pid. onBind builds a DownloadClient from the request headers and records it
 * only if its key is new. onCreate registers the monitor, clears notifications and makes the
 * engine the entity store's file and group listener. onDestroy undoes that, pauses all stored
 * downloads, and clears the clients and active tasks. onUnbind drops the caller's key from the
 * client map and from every active task.
 */
package com.xiaomi.aiservice.download

import android.app.Service
import android.content.Intent
import android.os.IBinder
import ai.runtime.Logger
import app.ai.task.DownloadUi
import app.daemon.event.MonitorRegistry
import auth.AuthManager
import com.xiaomi.taiyi.sdk.transfer.data.AIRequest
import logging.DownloadLog

class DownloadService : Service() {

    /**
     * Lazy, so the engine is built from this service as Context on first access, which happens in
     * onCreate at the latest.
     */
    val engine = lazy { DownloadManager.holder.get(this).engine }

    override fun onBind(intent: Intent?): IBinder? {
        val request = intent?.getParcelableExtra("request", AIRequest::class.java)
        Logger.debug("DownloadService", "onBind $intent $request")
        if (request == null) {
            return null
        }
        if (!AuthManager.authorize(request)) {
            Logger.error("DownloadService", "onBind $request authorize failed")
            return null
        }
        val headers = request.headers
        val clientId = DownloadClient(
            headers.uid,
            headers.pid,
            headers.processName,
            headers.packageName,
            headers.sdkCode,
            headers.sdkName
        )
        // An existing entry is kept, so a process that binds again keeps its first record and any
        // listener set on it.
        if (engine.value.clientsByUidPid[clientId.clientKey] == null) {
            engine.value.clientsByUidPid[clientId.clientKey] = clientId
        }
        return engine.value
    }

    override fun onCreate() {
        super.onCreate()
        Logger.info("DownloadService", "onCreate")
        MonitorRegistry.register(MonitorRegistry.instance)
        DownloadUi.clearNotifications(engine.value.context)
        val entityStore = engine.value.entityStore
        DownloadLog.verbose("registerFileListener")
        entityStore.fileListener = engine.value
        DownloadLog.verbose("registerGroupListener")
        entityStore.groupListener = engine.value
    }

    override fun onDestroy() {
        Logger.info("DownloadService", "onDestroy")
        val entityStore = engine.value.entityStore
        DownloadLog.verbose("unregisterFileListener")
        entityStore.fileListener = null
        DownloadLog.verbose("unregisterGroupListener")
        entityStore.groupListener = null
        DownloadLog.verbose("unregisterReceiver")
        // Listeners are detached before every download is paused through the file DAO.
        entityStore.fileDaoLazy.value.pauseAll()
        engine.value.clientsByUidPid.clear()
        engine.value.activeTasks.clear()
        DownloadUi.clearNotifications(engine.value.context)
        MonitorRegistry.dispatchName(MonitorRegistry.instance.name)
        super.onDestroy()
    }

    override fun onUnbind(intent: Intent?): Boolean {
        val request = intent?.getParcelableExtra("request", AIRequest::class.java)
        Logger.debug("DownloadService", "onUnbind $intent $request")
        if (request == null) {
            // Without an AIRequest, no client records are touched.
            return super.onUnbind(intent)
        }
        val headers = request.headers
        val clientId = DownloadClient(
            headers.uid,
            headers.pid,
            headers.processName,
            headers.packageName,
            headers.sdkCode,
            headers.sdkName
        )
        // Removal goes by key only, so a client with the same uid and pid is dropped even if its
        // other header fields differ.
        engine.value.clientsByUidPid.remove(clientId.clientKey)
        engine.value.activeTasks.forEach {
            it.value.tasksById.remove(clientId.clientKey)
        }
        return super.onUnbind(intent)
    }

}
