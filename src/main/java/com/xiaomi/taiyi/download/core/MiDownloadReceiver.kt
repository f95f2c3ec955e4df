/*
 * Runs file downloads through the system download provider and turns its rows into DownloadEntity
 * state that it reports to a DownloadEngine. On first use, enqueue registers a DOWNLOAD_COMPLETE
 * broadcast receiver and a content observer, then either starts a new provider download or resumes
 * the known one. It records each started task in activeTasks and in the EntityCache. onReceive and
 * dispatchChanges both go through refreshTask, which finds the entity, merges the provider row
 * read by queryRemote, applies the success, retry and removal rules and stores the result.
 * activeTasks is a plain HashMap shared by all these paths, and pauseAll unregisters both
 * listeners.
 */
package com.xiaomi.taiyi.download.core

import android.content.BroadcastReceiver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.database.Cursor
import android.net.Uri
import android.os.Handler
import app.ai.task.DownloadProgressTask
import app.ai.task.TaskRunnable2
import app.channel.ProfilerMonitorDbManager
import app.config.ConfigProvider
import app.download.DownloadCursorWrapper
import app.download.DownloadInfo
import app.download.SystemDownloads
import app.download.log.DownloadLog
import app.download.model.DownloadFile
import app.download.task.FileTask
import app.download.AtomicFutureHelper
import com.xiaomi.taiyi.download.core.data.DownloadState
import com.xiaomi.taiyi.download.core.data.NetworkType
import download.DownloadEngine
import download.EntityCache
import download.EntityHolder
import download.NetworkObserver
import download.TaskCallback
import download.TaskEntityMapper
import download.TaskEntityPair
import download.DownloadEntity
import java.io.File
import java.lang.ref.WeakReference
import java.net.MalformedURLException
import java.net.URL

/**
 * 小米系统下载框架的执行器
 */
internal class MiDownloadReceiver(
    private val context: Context,
    private val taskStore: EntityCache,
    private val statusCallback: DownloadEngine,
    val handler: Handler
) : BroadcastReceiver(), TaskCallback {

    /**
     * enqueue posts this runnable one second later and first removes any earlier post, so only one
     * is pending at a time.
     */
    val syncRunnable = TaskRunnable2(13, this)
    /**
     * Registered in enqueue on the my_downloads URI and unregistered in pauseAll; it is built with
     * the same handler the receiver uses.
     */
    private val downloadObserver = NetworkObserver(this, handler)

    /**
     * Each enqueue clears this flag and onReceive sets it when a broadcast arrives; it is exposed
     * as a plain Java field.
     */
    @JvmField
    var receivedBroadcast = false

    /**
     * Read and written only under this object's monitor, in enqueue and pauseAll. It becomes true
     * even if both register calls threw, because those failures are only logged.
     */
    @Volatile
    private var registered = false

    /**
     * Holds tasks started or resumed in this session, keyed by task.fileName. It has no locking of
     * its own, and enqueue, refreshTask and dispatchChanges all read and change it.
     */
    val activeTasks = HashMap<String, TaskEntityPair>()
    /**
     * Creates the process-wide SystemDownloads instance lazily from the application context, using
     * double-checked locking on the class so that receivers share one instance.
     */
    private val downloadDb: SystemDownloads = context.applicationContext.let { applicationContext ->
        if (SystemDownloads.instance == null) {
            synchronized(SystemDownloads::class.java) {
                if (SystemDownloads.instance == null) {
                    SystemDownloads.instance = SystemDownloads(applicationContext)
                }
            }
        }
        SystemDownloads.instance!!
    }

    @Synchronized
    override fun pauseAll() {
        // Does nothing when nothing is registered, so repeated calls never reach
        // unregisterReceiver twice.
        if (!registered) return
        DownloadLog.debug("MIDownloadManager", "unregisterReceiver")
        // Failures are logged and swallowed, and registered is reset either way, so the next
        // enqueue registers again.
        try {
            context.unregisterReceiver(this)
            context.contentResolver.unregisterContentObserver(downloadObserver)
        } catch (e: Throwable) {
            DownloadLog.error("MIDownloadManager", "unregisterReceiver failed msg:" + e.message)
        }
        registered = false
    }

    /**
     * An unknown name gives false; otherwise the result is the entity state's isActive(), and the
     * lookup may query the provider.
     */
    override fun isRunning(name: String): Boolean {
        val entity = getTaskRequest(name)
        return entity?.state?.isActive() == true
    }

    /**
     * 提交任务
     */
    override fun enqueue(task: FileTask) {
        // Registration happens under the monitor, so two concurrent enqueues cannot both register.
        synchronized(this) {
            if (!registered) {
                DownloadLog.debug("MIDownloadManager", "registerReceiver")
                try {
                    // The receiver is exported for DOWNLOAD_COMPLETE and its callbacks run on
                    // handler's thread.
                    context.registerReceiver(
                        this, IntentFilter("android.intent.action.DOWNLOAD_COMPLETE"), null, handler,
                        Context.RECEIVER_EXPORTED
                    )
                } catch (e: Throwable) {
                    DownloadLog.warn("MIDownloadManager", "registerReceiver error! " + e.message)
                }
                try {
                    // The true flag also delivers changes to individual download rows below
                    // my_downloads.
                    context.contentResolver.registerContentObserver(
                        Uri.parse("content://downloads/my_downloads"), true,
                        downloadObserver
                    )
                } catch (e: Throwable) {
                    DownloadLog.warn(
                        "MIDownloadManager",
                        "registerReceiver registerContentObserver error! " + e.message
                    )
                }
                registered = true
            }
        }

        // Every enqueue forces a refresh of all active tasks and reschedules the one-second sync,
        // even when this task is skipped just below.
        receivedBroadcast = false
        dispatchChanges(true)
        handler.removeCallbacks(syncRunnable)
        handler.postDelayed(syncRunnable, 1000)

        // A task already tracked in this session is not enqueued again.
        val activeTask = activeTasks[task.fileName]
        if (activeTask != null) {
            DownloadLog.warn(
                "MIDownloadManager",
                "start " + task.fileName + " existed skip!"
            )
            return
        }

        var entity = getTaskRequest(task.fileName)
        // A new provider download is started when no entity is known, when it carries code 10004,
        // when its id or url differs from the task's file, or when offsetSize is 0. In every other
        // case the existing download is resumed.
        if (entity == null || entity.code == 10004 || entity.fileId != task.fileInfo.id || entity.fileUrl != task.fileInfo.url ||
            entity.offsetSize == 0L
        ) {
            if (entity != null) {
                if (entity.code == 10004) {
                    DownloadLog.warn(
                        "MIDownloadManager",
                        "start " + task.fileName + " again by removed!"
                    )
                } else if (entity.offsetSize == 0L) {
                    DownloadLog.verbose(
                        "MIDownloadManager",
                        "start " + task.fileName + " again by no size!"
                    )
                } else {
                    DownloadLog.verbose(
                        "MIDownloadManager",
                        "start " + task.fileName + " file not match. " + task.fileInfo + " vs " + entity
                    )
                }
                // The stale provider row and the cached entity are dropped before the new entity
                // is built.
                downloadDb.removeDownload(entity.downloadId)
                taskStore.removeEntity(entity.fileId)
            }
            // totalSize is seeded from fileInfo.downloadedBytes, and both the resume branch and
            // refreshTask compare later totals against that value.
            entity = DownloadEntity(
                totalSize = task.fileInfo.downloadedBytes,
                fileId = task.fileInfo.id,
                filePath = task.fileInfo.path,
                fileName = task.fileInfo.name,
                fileUrl = task.fileInfo.url
            )
            entity.state = DownloadState.PREPARE
            // PREPARE is posted before the provider call, so a failed enqueue is seen as PREPARE
            // followed by FAILED 10005.
            statusCallback.postFileState(entity.fileId, DownloadState.PREPARE, 0)

            val downloadId = try {
                downloadDb.enqueueDownload(task.fileInfo.toDownloadRequest())
            } catch (e: Throwable) {
                DownloadLog.error("MIDownloadManager", "start " + task.fileName + " enqueue failed! " + e.message)
                -1L
            }
            DownloadLog.debug("MIDownloadManager", "start " + task.fileName + " enqueue = " + downloadId)
            if (downloadId >= 0) {
                entity.downloadId = downloadId
                // times counts start attempts; refreshTask removes the download once a failure
                // arrives with times at 3 or more.
                entity.times++
                val pair = TaskEntityPair(task, entity)
                pair.startTime = System.currentTimeMillis()
                activeTasks[task.fileName] = pair
                taskStore.putEntity(entity)
            } else {
                statusCallback.postFileState(task.fileName, DownloadState.FAILED, 10005)
            }
        } else {
            // Resume is refused only when both sizes are known and differ. For example, a cached
            // 1000 against a task's 1200 removes the download and posts FAILED 10002.
            if (entity.totalSize > 0 && task.fileInfo.downloadedBytes > 0 && entity.totalSize != task.fileInfo.downloadedBytes) {
                DownloadLog.error(
                    "MIDownloadManager",
                    "start " + task.fileName + " resume failed by size not match! " + task.fileInfo.downloadedBytes + " vs " + entity.totalSize
                )
                remove(task.fileInfo.id)
                statusCallback.postFileState(task.fileName, DownloadState.FAILED, 10002)
                return
            }
            // A successful entity whose file is still on disk is reported as SUCCESS with code
            // 1009, without touching the provider or activeTasks.
            if (entity.state == DownloadState.SUCCESS && entity.code != 10004) {
                val file = File(task.fileInfo.path)
                if (file.exists()) {
                    DownloadLog.info("MIDownloadManager", "start " + task.fileName + " exist " + entity)
                    statusCallback.postFileState(task.fileName, DownloadState.SUCCESS, 1009)
                    return
                }
            }
            // Empty or unset fields of the cached entity are filled from the task; values already
            // present are never overwritten.
            if (entity.totalSize <= 0 && task.fileInfo.downloadedBytes > 0) {
                entity.totalSize = task.fileInfo.downloadedBytes
            }
            if (entity.sha256.isEmpty()) {
            }
            if (entity.filePath.isEmpty() && task.fileInfo.path.isNotEmpty()) {
                entity.filePath = task.fileInfo.path
            }
            if (entity.fileName.isEmpty() && task.fileInfo.name.isNotEmpty()) {
                entity.fileName = task.fileInfo.name
            }
            if (entity.fileUrl.isEmpty() && task.fileInfo.url.isNotEmpty()) {
                entity.fileUrl = task.fileInfo.url
            }

            entity.state = DownloadState.PREPARE
            statusCallback.postFileState(entity.fileId, DownloadState.PREPARE, 0)
            try {
                // Mobile data is allowed for the resume only if the task's allowedNetworks
                // contains MOBILE; otherwise the download resumes on Wi-Fi only.
                if (task.fileInfo.allowedNetworks.contains(NetworkType.MOBILE)) {
                    downloadDb.resumeOnMobile(entity.downloadId)
                } else {
                    downloadDb.resumeOnWifiOnly(entity.downloadId)
                }
                DownloadLog.info("MIDownloadManager", "start " + task.fileName + " resume by " + entity)
                entity.times++
                val pair = TaskEntityPair(task, entity)
                pair.startTime = System.currentTimeMillis()
                activeTasks[task.fileName] = pair
                taskStore.putEntity(entity)
            } catch (e: Throwable) {
                // When resume throws, the task is not added to activeTasks, so FAILED 10006
                // follows the PREPARE already posted.
                statusCallback.postFileState(task.fileName, DownloadState.FAILED, 10006)
            }
        }
    }

    /**
     * 删除任务
     */
    override fun remove(name: String) {
        // Unknown names are ignored, and the lookup itself may query the provider.
        val entity = getTaskRequest(name) ?: return
        // The returned row count is only logged; the cached entity is removed whatever it is.
        val removeCount = downloadDb.removeDownload(entity.downloadId)
        DownloadLog.info("MIDownloadManager", "remove $name $removeCount $entity")

        taskStore.removeEntity(entity.fileId)
        activeTasks.remove(entity.fileId)
    }

    /**
     * 暂停任务
     */
    override fun cancel(name: String) {
        val entity = getTaskRequest(name)
        if (entity == null) {
            DownloadLog.warn("MIDownloadManager", "pause $name not found!")
            return
        }

        DownloadLog.verbose("MIDownloadManager", "pause $name $entity")

        // Only the copy in taskStore is rewritten as PAUSED, with every other field carried over.
        // The entity returned by getTaskRequest keeps its current state object.
        val pendingEntity = taskStore.getEntity(name)
        pendingEntity?.let {
            taskStore.putEntity(
                DownloadEntity(
                    fileId = it.fileId,
                    downloadId = it.downloadId,
                    state = DownloadState.PAUSED,
                    code = it.code,
                    fileName = it.fileName,
                    fileUrl = it.fileUrl,
                    filePath = it.filePath,
                    totalSize = it.totalSize,
                    offsetSize = it.offsetSize,
                    sha256 = it.sha256,
                    createTime = it.createTime,
                    modifyTime = it.modifyTime,
                    cost = it.cost,
                    times = it.times
                )
            )
        }
        activeTasks.remove(entity.fileId)

        // The update is limited to this download id and to statuses 190 or 192. The two "="
        // clauses joined by OR take the two status args in order, after the id args.
        val idQuery = SystemDownloads.idSelection(longArrayOf(entity.downloadId))
        val statusQuery =
            SystemDownloads.selectionClause(arrayOf("=", "="), arrayOf("OR"))
        val mergeSelection = "( $idQuery AND $statusQuery)"

        // 只暂停等待中(190)和运行中(192)的下载
        val downloadStatuses = intArrayOf(190, 192)
        val args = SystemDownloads.mergeArgs(
            SystemDownloads.idArgs(longArrayOf(entity.downloadId)),
            SystemDownloads.statusArgs(downloadStatuses)
        )
        // The row is written straight through the resolver on downloadDb.baseUri, and the count of
        // updated rows is ignored.
        val values = ContentValues()
        values.put("status", 193)
        values.put("control", 1)

        downloadDb.resolver.update(
            downloadDb.baseUri, values, mergeSelection, args as Array<out String?>?
        )
    }

    /**
     * 获取任务
     */
    override fun getTaskRequest(fileId: String): DownloadEntity? {
        // The lookup order is activeTasks, then the weak memory cache, then the stored entity
        // refreshed from the provider.
        val detailEntity = activeTasks[fileId]
        if (detailEntity == null) {
            var entity: DownloadEntity? = null
            val reference = taskStore.memoryCache.get(fileId)
            if (reference != null) {
                val holder = reference.get()
                if (holder != null) {
                    entity = holder.entity
                } else {
                    // A cleared weak reference is evicted so that later lookups skip it.
                    taskStore.memoryCache.remove(fileId)
                }
            }
            if (entity == null) {
                entity = taskStore.getEntity(fileId) ?: return null
                // A stored entity without a provider id is treated as unusable: it is deleted and
                // null is returned.
                if (entity.downloadId < 0) {
                    taskStore.removeEntity(fileId)
                    return null
                }
                // Only entities loaded from storage are refreshed here; those from activeTasks or
                // the memory cache are returned unchanged. The mapped entity's fileId is replaced
                // by the lookup key before merging.
                val detailEntity = queryRemote(entity.downloadId).toEntity()
                detailEntity.fileId=fileId
                entity.updateFrom(detailEntity)
                taskStore.putEntity(entity)
            }
            return entity
        } else {
            return detailEntity.entity
        }
    }

    /**
     * Finds the entity for a provider id in activeTasks, then in the memory cache, then in storage
     * by downloadId.
     */
    private fun refreshTask(downloadId: Long): DownloadEntity? {
        val targetProgress = activeTasks.values.find {
            it.entity.downloadId == downloadId
        }
        val activeRequest: DownloadEntity? = if (targetProgress == null) {
            val weakHolder: WeakReference<EntityHolder>? =
                taskStore.memoryCache.snapshot().values.find {
                    it.get()?.entity?.downloadId == downloadId
                }
            weakHolder?.get()?.entity ?: run {
                // 内存缓存中没有时再从数据库按 downloadId 查找
                val memoryCache = taskStore.memoryCache
                val cachedHolder = memoryCache.snapshot().values.find {
                    val holder = it.get()
                    holder != null && holder.entity.downloadId == downloadId
                }?.get()
                val storedEntity = if (cachedHolder != null) {
                    cachedHolder.entity
                } else {
                    // An entity found in storage by downloadId is put into the memory cache under
                    // its fileId, wrapped in a weak reference.
                    taskStore.lookupOps.queryByDownloadId(downloadId)?.also {
                        memoryCache.put(it.fileId, WeakReference(EntityHolder(it)))
                    }
                }
                when {
                    storedEntity == null -> null
                    // A stored entity with a provider id is merged with its row and saved; one
                    // with a negative id is deleted and yields null.
                    storedEntity.downloadId >= 0 -> {
                        val detailEntity = queryRemote(storedEntity.downloadId).toEntity()
                        detailEntity.fileId = storedEntity.fileId
                        storedEntity.updateFrom(detailEntity)
                        taskStore.putEntity(storedEntity)
                        storedEntity
                    }
                    else -> {
                        taskStore.removeEntity(storedEntity.fileId)
                        null
                    }
                }
            }
        } else {
            targetProgress.entity
        }
        if (activeRequest == null) return null

        // If the row is missing, queryRemote still returns a mapper with default fields, and that
        // mapper is merged as well.
        val detailEntity = queryRemote(downloadId)
        activeRequest.updateFrom(detailEntity.toEntity())
        // cost accumulates wall time since startTime, but only for tasks started in this session.
        // For example, a task started at 10000 ms and seen complete at 25000 ms adds 15000.
        if (activeRequest.state.isComplete()) {
            activeTasks[activeRequest.fileId]?.let {
                val now = System.currentTimeMillis()
                activeRequest.cost += now - it.startTime
            }
        }
        // On success a name mismatch is only logged and a missing sha256 is computed from
        // filePath. If the task's downloadedBytes is positive and differs from the merged
        // totalSize, the entity becomes FAILED 10002 and is removed.
        if (activeRequest.state == DownloadState.SUCCESS) {
            val fileName = activeTasks[activeRequest.fileId]?.task?.fileInfo?.name
            if (!fileName.isNullOrEmpty() && activeRequest.fileName != fileName) {
                DownloadLog.warn(
                    "MIDownloadManager", "handleDownloadChange " + downloadId + " name not match:" + fileName + " vs " + activeRequest
                        .fileName
                )
            }
            if (activeRequest.sha256.isEmpty()) {
                activeRequest.sha256 = ConfigProvider.sha256(activeRequest.filePath)
            }
            val totalSize = activeTasks[activeRequest.fileId]?.task?.fileInfo?.downloadedBytes ?: 0L
            val targetSize = activeTasks[activeRequest.fileId]?.task?.fileInfo?.downloadedBytes ?: 0L
            if (totalSize > 0 && totalSize != activeRequest.totalSize) {
                activeRequest.state = DownloadState.FAILED
                activeRequest.code = 10002
                DownloadLog.error(
                    "MIDownloadManager", "handleDownloadChange " + downloadId + " size not match:" + totalSize + " vs " + activeRequest.totalSize
                )
                remove(activeRequest.fileId)
            } else {
                taskStore.putEntity(activeRequest)
            }
        } else if (activeRequest.state == DownloadState.FAILED && activeRequest.code == 1009) {
            activeRequest.state = DownloadState.SUCCESS
            taskStore.putEntity(activeRequest)
        } else if (activeRequest.state == DownloadState.FAILED) {
            // A failure removes the download once times reaches 3, or when the code is 590.
            // Otherwise the task only leaves activeTasks and its entity is kept, so a later
            // enqueue can resume it.
            if (activeRequest.times>=3){
                DownloadLog.error(
                    "MIDownloadManager", "handleDownloadChange " + downloadId + " fail times exceed!"
                )
                remove(activeRequest.fileId)
            } else if (activeRequest.code == 590) {
                DownloadLog.error(
                    "MIDownloadManager", "handleDownloadChange " + downloadId + " url request " +
                            "failed!"
                )
                remove(activeRequest.fileId)
            } else {
                activeTasks.remove(activeRequest.fileId)
                taskStore.putEntity(activeRequest)
            }
        } else {
            taskStore.putEntity(activeRequest)
        }
        // Completed tasks leave activeTasks, so dispatchChanges no longer polls them.
        if (activeRequest.state.isComplete()) {
            activeTasks.remove(activeRequest.fileId)
        }
        return activeRequest
    }

    fun dispatchChanges(forceUpdate: Boolean) {
        // The entities are copied out first because refreshTask removes entries from activeTasks
        // during the loop.
        val activeList = activeTasks.values.map { it.entity }
        activeList.forEach { activeRequest ->
            if (System.currentTimeMillis() - activeRequest.modifyTime < 1000 && !forceUpdate) return@forEach
            // The state is captured before the refresh, because refreshTask changes this same
            // object in place.
            val oldState = activeRequest.state

            val latestRequest = refreshTask(activeRequest.downloadId) ?: return@forEach

            // Send change event
            statusCallback.handler.post(
                DownloadProgressTask(
                    statusCallback, latestRequest.fileId, latestRequest.offsetSize, latestRequest.totalSize
                )
            )
            // Send state event
            if (oldState != latestRequest.state) {
                // A state event is posted only when the state changed, while a progress event is
                // posted after every successful refresh.
                DownloadLog.info("MIDownloadManager", "onChange state $latestRequest ${latestRequest.message}")
                statusCallback.postFileState(latestRequest.fileId, latestRequest.state, latestRequest.code)
            }
        }
    }

    /**
     * Reads the provider row for one download id into a TaskEntityMapper. If the query throws or
     * returns no row, the mapper comes back with its default fields.
     */
    private fun queryRemote(downloadId: Long): TaskEntityMapper {
        val entry = TaskEntityMapper()
        val query = ProfilerMonitorDbManager().apply {
            this.delegate = longArrayOf(downloadId)
        }
        val uri: Uri = downloadDb.baseUri
        val providerContext = downloadDb.context
        // The support flags are loaded before they are read. Either M3u8 flag selects
        // projectionCompat; otherwise the VIP flag chooses between the accelerate and standard
        // projections.
        AtomicFutureHelper.loadFlags(providerContext)
        val projection = if (!AtomicFutureHelper.sSupportM3u8 && !AtomicFutureHelper.sSupportM3u8_2) {
            AtomicFutureHelper.loadFlags(providerContext)
            if (AtomicFutureHelper.sSupportVipAccelerate) {
                SystemDownloads.projectionAccelerate
            } else {
                SystemDownloads.projectionStandard
            }
        } else {
            SystemDownloads.projectionCompat
        }
        val cursor: Cursor? = try {
            query.queryActiveEntries(downloadDb.resolver, projection, uri)
        } catch (ex: Exception) {
            ex.printStackTrace()
            null
        }
        // The use block closes the wrapper, and with it the cursor, even if reading a column
        // throws.
        val wrapper = if (cursor == null) null else DownloadCursorWrapper(cursor, uri, downloadDb.accessFilename)
        wrapper?.use { innerCursor ->
            if (innerCursor.moveToFirst()) {
                entry.taskId = downloadId
                entry.taskState =
                    innerCursor.getLong(innerCursor.getColumnIndex("status"))
                        .toInt()
                val rawUri = innerCursor.getString(innerCursor.getColumnIndex("uri"))
                // The remote uri is normalized through URL when it parses; otherwise the raw
                // string is kept, and a null string becomes "".
                entry.fileName = try {
                    URL(rawUri).toString()
                } catch (e: MalformedURLException) {
                    rawUri ?: ""
                }

                val localUriStr =
                    innerCursor.getString(innerCursor.getColumnIndex("local_uri"))
                if (!localUriStr.isNullOrEmpty() && !localUriStr.startsWith("content")) {
                    val localUri = Uri.parse(localUriStr)
                    entry.url = localUri.path ?: ""
                    entry.savePath = localUri.lastPathSegment ?: ""
                    // For status 8, fileId is set to the SHA-256 of the local file whenever that
                    // hash is non-empty.
                    if (entry.taskState == 8) {
                        val sha256 = ConfigProvider.sha256(entry.url)
                        if (sha256.isNotEmpty()) {
                            entry.fileId = sha256
                        }
                    }
                }

                entry.downloadedSize =
                    innerCursor.getLong(innerCursor.getColumnIndex("bytes_so_far"))
                val totalBytes =
                    innerCursor.getLong(innerCursor.getColumnIndex("total_size"))
                // A total_size of 0 or less leaves the mapper's totalSize at its default.
                if (totalBytes > 0) {
                    entry.totalSize = totalBytes
                }
                // For status 8, the downloaded size is forced to the total. For example, 990 of
                // 1000 is logged and becomes 1000.
                if (entry.taskState == 8) {
                    if (entry.downloadedSize != entry.totalSize) {
                        DownloadLog.warn(
                            "MIDownloadManager", "queryRemote $downloadId offset not match:${entry.downloadedSize} vs ${entry.totalSize}"
                        )
                        entry.downloadedSize = entry.totalSize
                    }
                }
                // For status 16 or 4, the reason column goes into retryCount and errorMsg into
                // groupName.
                if (entry.taskState == 16 || entry.taskState == 4) {
                    entry.retryCount =
                        innerCursor.getLong(innerCursor.getColumnIndex("reason"))
                            .toInt()
                    entry.groupName =
                        innerCursor.getString(innerCursor.getColumnIndex("errorMsg"))
                            ?: ""
                }
                entry.lastUpdateTime =
                    innerCursor.getLong(innerCursor.getColumnIndex("last_modified_timestamp"))
            }
        }
        return entry
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        receivedBroadcast = true
        // A missing intent or extra gives -1, so the broadcast is ignored after the flag is set.
        val downloadId = intent?.getLongExtra("extra_download_id", -1L) ?: -1L
        if (downloadId < 0) return

        // The state is posted after every broadcast that matches a known entity, even if that
        // state has not changed.
        val entity = refreshTask(downloadId)
        if (entity != null) {
            DownloadLog.info(
                "MIDownloadManager", "onReceive $downloadId $entity ${entity.message}"
            )
            statusCallback.postFileState(entity.fileId, entity.state, entity.code)
        }
    }

    companion object {

        /**
         * The defaults are set first; the accepted-scheme path then overwrites status, hidden and
         * allowedNetworkTypes.
         */
        private fun DownloadFile.toDownloadRequest(): DownloadInfo {
            val downloadRequest = DownloadInfo()
            downloadRequest.requestHeaders = ArrayList<Any?>()
            downloadRequest.allowedNetworkTypes = -1
            downloadRequest.scanned = true
            downloadRequest.deleted = true
            downloadRequest.hidden = true
            downloadRequest.status = 0
            downloadRequest.totalBytes = -1

            // Only the http, https, ftp, ed2k and magnet schemes are accepted, compared
            // case-insensitively. Any other scheme, or none, throws IllegalArgumentException,
            // which enqueue catches.
            val uri = Uri.parse(url)
            if (uri == null) {
                throw IllegalArgumentException("uri is null")
            } else {
                val scheme = uri.scheme
                if (scheme != null) {
                    scheme.let {
                        val schemeLow = it.lowercase()
                        if (schemeLow == "http" || schemeLow == "https" || schemeLow == "ftp" || schemeLow == "ed2k" || schemeLow == "magnet") {
                            downloadRequest.uri = uri
                            downloadRequest.status = 2
                            downloadRequest.destinationUri = Uri.fromFile(File(path))
                            var flag = 0

                            // 设置网络
                            val allowNetwork = NetworkType.MOBILE
                            // A missing MOBILE entry is only logged; it does not change the
                            // request.
                            if (!allowedNetworks.contains(allowNetwork)) {
                                DownloadLog.warn("MIDownloadManager", "newRequest not allow MOBILE!")
                            }
                            // The flag is built bit by bit: WIFI sets 2 and MOBILE sets 1, so both
                            // give 3, and an empty list gives 0 in place of the earlier -1.
                            for (type in allowedNetworks) {
                                when (type) {
                                    NetworkType.WIFI -> {
                                        flag = flag or 2
                                    }

                                    NetworkType.MOBILE -> {
                                        flag = flag or 1
                                    }
                                }
                            }
                            downloadRequest.allowedNetworkTypes = flag

                            downloadRequest.deleted = true
                            downloadRequest.scanned = true
                            downloadRequest.hidden = false
                            // mimeType carries a JSON string that sets
                            // bypass_recommended_size_limit to true.
                            downloadRequest.mimeType = String.format(
                                "{\"bypass_recommended_size_limit\":%s}", true
                            )

                            return downloadRequest
                        } else {
                            throw IllegalArgumentException("Can not handle uri:: $uri")
                        }
                    }
                } else {
                    throw IllegalArgumentException("Can not handle uri: $uri")
                }
            }
        }
    }
}
