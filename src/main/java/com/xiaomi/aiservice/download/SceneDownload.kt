package com.xiaomi.aiservice.download

import android.os.SystemClock
import app.cache.Statistics
import app.download.request.DownloadRequest
import app.resource.RemoteResource
import java.util.concurrent.ConcurrentHashMap

/**
 * One scene being downloaded: its clients by uid:pid, the files it fetches (by fileId, the
 * SHA-256), and what was last reported.
 */
class SceneDownload(val scene: String, val request: DownloadRequest, val plan: Statistics) {
    val tasksById = ConcurrentHashMap<String, DownloadClient>()
    val resources = HashMap<String, RemoteResource>()
    val startTime = SystemClock.elapsedRealtime()

    @Volatile
    var state = 0
    var downloadedBytes = 0L
    var totalBytes = 0L
}
