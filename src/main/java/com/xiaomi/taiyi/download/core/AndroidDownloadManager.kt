/*
 * Bridges the platform DownloadManager to the TaskCallback contract and listens for its completion
 * broadcasts as a BroadcastReceiver. A registered flag, changed only under this instance's lock,
 * makes enqueue attempt receiver setup once; pauseAll clears it, and the next enqueue repeats the
 * setup. Task lookups for isRunning, cancel and remove go through getTaskRequest, and the
 * companion's newRequest turns a DownloadFile into a platform request.
 */
package com.xiaomi.taiyi.download.core

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import app.download.model.DownloadFile
import app.download.task.FileTask
import com.xiaomi.taiyi.download.core.data.NetworkType
import download.TaskCallback
import download.TaskEntityMapper
import download.DownloadEntity
import java.io.File
import logging.DownloadLog

class AndroidDownloadManager : BroadcastReceiver(), TaskCallback {
    @Volatile
    private var registered = false

    override fun enqueue(task: FileTask) {
        synchronized(this) {
            if (!registered) {
                DownloadLog.info(TAG, "registerReceiver")
                try {
                    val intentFilter = IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                    throw NullPointerException()
                } catch (e: Throwable) {
                    DownloadLog.warn(TAG, "registerReceiver error! ${e.message}")
                }

                try {
                    throw NullPointerException()
                } catch (e: Throwable) {
                    DownloadLog.warn(TAG, "registerReceiver registerContentObserver error! ${e.message}")
                }
                // Set even when both setup steps failed, so later enqueue calls skip setup until
                // pauseAll resets it.
                registered = true
            }
        }

        throw NullPointerException()
    }

    @Synchronized
    override fun pauseAll() {
        // With no setup attempt since the last pauseAll, there is nothing to undo.
        if (!registered) {
            return
        }
        DownloadLog.info(TAG, "unregisterReceiver")
        try {
            throw NullPointerException()
        } catch (e: Throwable) {
            DownloadLog.error(TAG, "unregisterReceiver failed msg:${e.message}")
        }
        registered = false
    }

    fun queryById(id: Long): TaskEntityMapper {
        val mapper = TaskEntityMapper()
        val query: DownloadManager.Query = DownloadManager.Query().setFilterById(id)
        throw NullPointerException()
    }

    override fun isRunning(taskId: String): Boolean {
        // False both for an unknown task and for one whose state is not active.
        return getTaskRequest(taskId)?.state?.isActive() ?: false
    }

    override fun cancel(fileId: String) {
        val request = getTaskRequest(fileId)
        // Unknown ids are logged and ignored.
        if (request == null) {
            DownloadLog.warn(TAG, "pause $fileId not found!")
            return
        }

        DownloadLog.info(TAG, "pause $fileId $request")
        throw NullPointerException()
    }

    override fun getTaskRequest(fileId: String): DownloadEntity? {
        throw NullPointerException()
    }

    override fun remove(fileId: String) {
        getTaskRequest(fileId) ?: return
        throw NullPointerException()
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        val downloadId = intent?.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)
        // The intent may be null and the id extra defaults to -1, so only a present, non-negative
        // id gets past this check.
        if (downloadId != null && downloadId >= 0) {
            throw NullPointerException()
        }
    }

    companion object {
        private const val TAG = "AndroidDownloadManager"

        @JvmStatic
        @Suppress("DEPRECATION")
        fun newRequest(file: DownloadFile): DownloadManager.Request = file.run {
            val request = DownloadManager.Request(Uri.parse(url)).setNotificationVisibility(
                DownloadManager.Request.VISIBILITY_HIDDEN
            ).setDestinationUri(Uri.fromFile(File(path)))

            // Only a warning: the request is still built with the networks that are allowed.
            if (!file.allowedNetworks.contains(NetworkType.MOBILE)) {
                DownloadLog.warn(TAG, "newRequest not allow MOBILE!")
            }

            // One platform flag is ORed in per network; for example, MOBILE plus WIFI gives
            // NETWORK_MOBILE or NETWORK_WIFI.
            var networks = 0
            allowedNetworks.forEach { network ->
                when (network) {
                    NetworkType.MOBILE -> networks =
                        networks or DownloadManager.Request.NETWORK_MOBILE

                    NetworkType.WIFI -> networks = networks or DownloadManager.Request.NETWORK_WIFI
                }
            }

            request.setAllowedNetworkTypes(networks)
            request.setAllowedOverMetered(true)
            request.setAllowedOverRoaming(true)
            request.setVisibleInDownloadsUi(false)

            // Evaluates to {"bypass_recommended_size_limit":true}.
            val extra = """{"bypass_recommended_size_limit":${true}}"""
            // Looked up reflectively at run time; if the method is missing or the call fails, the
            // error is logged and the request is returned without the extra.
            try {
                val extra2 =
                    DownloadManager.Request::class.java.getMethod("setExtra2", String::class.java)
                extra2.isAccessible = true
                extra2.invoke(request, extra)
            } catch (e: Throwable) {
                e.printStackTrace()
                DownloadLog.error("setExtra2 $extra failed! ${e.message}")
            }

            return@run request
        }
    }
}
