package com.xiaomi.aiservice.download

import ai.runtime.Logger
import android.content.Context
import android.os.Handler
import android.os.SystemClock
import app.ai.task.DownloadEventTask
import app.ai.task.DownloadProgressTask
import app.ai.task.DownloadUi
import app.ai.task.TaskRunnable
import app.cache.Statistics
import app.config.ConfigProvider
import app.context.CallerInfo
import app.download.model.DownloadFile
import app.download.model.DownloadGroup
import app.download.request.DownloadRequest
import app.download.task.FileTask
import app.download.AtomicFutureHelper
import app.resource.RemoteResource
import app.stats.ConfigUpdateCallback
import app.stats.ConfigUpdater
import com.xiaomi.taiyi.download.core.data.DownloadState
import com.xiaomi.taiyi.download.core.data.NetworkType
import com.xiaomi.taiyi.sdk.download.IDownloadListener
import com.xiaomi.taiyi.sdk.download.IDownloadManager
import com.xiaomi.taiyi.sdk.transfer.data.AIRequest
import com.xiaomi.taiyi.sdk.transfer.data.AIResponse
import download.DownloadEngine
import download.EntityTask
import download.FileListener
import download.GroupListener
import download.DownloadEntity
import install.Install
import okhttp3.OkHttpClient
import app.download.task.DownloadTask as GroupTask

/** What getDownloadStatus reports of a scene; fallbackTotalBytes is the planned download size. */
class DownloadStatus(val totalBytes: Long, val downloadedBytes: Long, val fallbackTotalBytes: Long, val state: Int) {
    val remainingBytes: Long get() = totalBytes - downloadedBytes
}

/**
 * The download service's binder. A client binds (DownloadService records it by uid:pid),
 * registers its listener and starts scenes: the resources that the scene's apis and resource ids
 * need and that are newer on the server. A scene's files go to the download engine as one group;
 * each finished file is checked against its SHA-256 and installed. Every client of a scene gets
 * its states and progress. Scene states: 1 prepare, 2 pending, 3 running, 4 downloaded, 5 paused,
 * 6 cancelled, 7 done, 8 failed (5 to 8 end the scene).
 */
class SceneDownloadManager(val manager: DownloadManager) : IDownloadManager.Stub(), FileListener, GroupListener {
    @JvmField
    val context: Context = manager.context
    val clientsByUidPid = java.util.concurrent.ConcurrentHashMap<String, DownloadClient>()
    @JvmField
    val activeTasks = java.util.concurrent.ConcurrentHashMap<String, SceneDownload>()
    val entityStore = DownloadEngine(context)

    override fun register(request: AIRequest?, listener: IDownloadListener?) {
        val client = request?.let { clientsByUidPid[it.uidPid] }
        if (client == null) {
            Logger.warn(TAG, "register $request not bound!")
            return
        }
        client.listener = listener
        Logger.info(TAG, "register $client")
    }

    override fun unregister(request: AIRequest?) {
        request?.let { clientsByUidPid[it.uidPid] }?.listener = null
    }

    override fun start(request: AIRequest?) {
        request ?: return
        entityStore.handler.post(TaskRunnable(13, request, this))
    }

    override fun cancel(request: AIRequest?, scene: String?) {
        if (!scene.isNullOrEmpty()) cancelScene(scene)
    }

    override fun pause(request: AIRequest?, scene: String?) {
        if (request == null || scene.isNullOrEmpty()) return
        entityStore.handler.post(ai.connect.TaskRunnable(this, request, scene))
    }

    /** The state and sizes of the scene named in the request's ai_scene header. */
    override fun query(request: AIRequest?): AIResponse {
        val response = AIResponse.CREATOR.create(context, request)
        if (request != null) {
            val status = getDownloadStatus(AtomicFutureHelper.parseRequest(request))
            response.body.putInt("download_state", status.state)
            response.body.putLong("total_size", status.totalBytes)
            response.body.putLong("downloaded_size", status.downloadedBytes)
        }
        return response
    }

    fun cancelScene(scene: String) {
        entityStore.handler.post(DownloadTask(this, scene, 0))
    }

    /** Tells the scene's clients, and [client] if given, the state; 5 to 8 end the scene. */
    fun notifySceneState(scene: String, state: Int, code: Int, client: DownloadClient?) {
        val task = activeTasks[scene]
        val targets = LinkedHashSet<DownloadClient>()
        task?.let { targets.addAll(it.tasksById.values) }
        client?.let { targets.add(it) }
        task?.state = state
        Logger.info(TAG, "notifySceneState $scene $state $code to ${targets.size} clients")
        for (target in targets) {
            runCatching { target.listener?.onStateChange(scene, state, code) }
                .onFailure { Logger.warn(TAG, "onStateChange $target failed: ${it.message}") }
        }
        (DownloadUi.handler.value as Handler).post(DownloadEventTask(context, scene, state, code))
        if (state >= STATE_PAUSED) activeTasks.remove(scene)
    }

    fun getDownloadStatus(request: DownloadRequest): DownloadStatus {
        val task = activeTasks[request.scene]
        return DownloadStatus(task?.totalBytes ?: 0L, task?.downloadedBytes ?: 0L, task?.plan?.downloadSize ?: 0L, task?.state ?: 0)
    }

    /** What the scene needs: its apis' configs and its resource ids, with what is to download. */
    fun resolveDownloadPlan(request: DownloadRequest): Statistics {
        val plan = Statistics()
        for (api in request.apiList) {
            val (_, statistics, code) = manager.configuration.getAIConfig(api)
            plan.merge(statistics)
            plan.updateCode(code)
        }
        for (id in request.resourceList) {
            manager.configuration.statisticsResource(id, 0L, true, plan)
        }
        return plan
    }

    /** Downloads without asking, on Wi-Fi only. */
    fun downloadSilently(client: DownloadClient, request: DownloadRequest, aiRequest: AIRequest, scene: String) {
        Logger.info(TAG, "downloadSilently $scene by $client")
        startDownload(client, request, aiRequest, false)
    }

    /** Asks the config server for updates first, then downloads (UpdateAndDownloadAction). */
    fun checkUpdateThenDownload(scene: String, caller: CallerInfo, client: DownloadClient, request: DownloadRequest,
                                aiRequest: AIRequest, allowMobile: Boolean) {
        val action = UpdateAndDownloadAction(this, scene, client, request, aiRequest, allowMobile)
        val code = ConfigUpdater.checkUpdate(context, caller)
        if (code != 0) {
            action.invoke(code)
            return
        }
        val updater = manager.settings
        val start = SystemClock.elapsedRealtime()
        (updater.client.value as OkHttpClient).newCall(updater.buildRequest(caller))
            .enqueue(ConfigUpdateCallback(action, updater, context, caller, start, scene))
    }

    /** Starts the scene's download, or joins the client to the scene already running. */
    fun startDownload(client: DownloadClient, request: DownloadRequest, aiRequest: AIRequest, allowMobile: Boolean) {
        val scene = request.scene
        activeTasks[scene]?.let {
            it.tasksById[client.clientKey] = client
            return
        }
        val plan = resolveDownloadPlan(request)
        Logger.info(TAG, "startDownload $scene by $client: $plan")
        if (plan.remoteMap.isEmpty()) {
            // Nothing newer on the server: done, unless a required resource is missing.
            if (plan.downloadType == 1) notifySceneState(scene, STATE_FAILED, plan.code, client)
            else notifySceneState(scene, STATE_DONE, 0, client)
            return
        }
        val cache = manager.cache
        if (cache.dir.apply { mkdirs() }.usableSpace < plan.downloadSize) {
            notifySceneState(scene, STATE_FAILED, CODE_NO_SPACE, client)
            return
        }
        val task = SceneDownload(scene, request, plan)
        task.tasksById[client.clientKey] = client
        task.totalBytes = plan.downloadSize
        val files = ArrayList<DownloadFile>()
        for (resource in plan.remoteMap.values) {
            val file = DownloadFile(resource.fileHash.ifEmpty { resource.cacheKey() }, resource.fileName,
                resource.fileUrl, cache.pathOf(resource))
            file.downloadedBytes = resource.fileSize
            if (allowMobile) file.allowedNetworks.add(NetworkType.MOBILE)
            task.resources[file.id] = resource
            files.add(file)
        }
        activeTasks[scene] = task
        notifySceneState(scene, STATE_PREPARE, 0, null)
        entityStore.downloadGroup(DownloadGroup(scene, files))
    }

    override fun onFileStateChanged(task: FileTask, state: DownloadState, code: Int) {
        if (state != DownloadState.FAILED) return
        for (scene in activeTasks.values) {
            if (scene.resources.containsKey(task.fileName)) failScene(scene.scene, code)
        }
    }

    /**
     * Runs on the engine's thread once all of the scene's files are down: checks each file's
     * SHA-256 and installs it (TaskRunnable kind 2, which reports the file and drops the finished
     * group after this run); the scene is done once all are in.
     */
    private fun install(scene: SceneDownload, group: GroupTask) {
        for (file in group.fileTasks) {
            val resource = scene.resources[file.fileName] ?: continue
            val path = file.fileInfo.path
            val record = entityStore.entityCache.getEntity(file.fileName) ?: DownloadEntity(fileId = file.fileName)
            val hash = ConfigProvider.sha256(path)
            if (resource.fileHash.isNotEmpty() && !resource.fileHash.equals(hash, true)) {
                Logger.error(TAG, "install ${resource.cacheKey()} sha256 not match: $hash")
                reportFileDownload(record, resource, CODE_SHA256_MISMATCH, SystemClock.elapsedRealtime() - scene.startTime)
            } else {
                val install = Install(resource.id, resource.version, path, resource.fileName, resource.fileSize,
                    resource.fileHash, resource.type, if (resource.share) 1 else 0)
                ai.connect.TaskRunnable(context, install, ConfigUpdateCallback(this, resource, record, scene.startTime, scene.scene), 2).run()
            }
            if (record.code != 0) {
                failScene(scene.scene, record.code)
                return
            }
        }
        if (activeTasks[scene.scene] === scene) notifySceneState(scene.scene, STATE_DONE, 0, null)
    }

    private fun failScene(scene: String, code: Int) {
        if (activeTasks[scene] == null) return
        notifySceneState(scene, STATE_FAILED, code, null)
        entityStore.handler.post(EntityTask(entityStore, scene, 1))
    }

    override fun onGroupStateChanged(group: GroupTask, state: DownloadState) {
        val task = activeTasks[group.taskName] ?: return
        // A pause by the provider (no allowed network) waits like a pending file; failures are
        // handled per file, and a group that is all down is installed.
        val sceneState = when (state) {
            DownloadState.PREPARE -> STATE_PREPARE
            DownloadState.PENDING, DownloadState.PAUSED, DownloadState.YIELD -> STATE_PENDING
            DownloadState.RUNNING -> STATE_RUNNING
            DownloadState.SUCCESS -> STATE_DOWNLOADED
            else -> return
        }
        notifySceneState(group.taskName, sceneState, 0, null)
        if (state == DownloadState.SUCCESS) install(task, group)
    }

    override fun onGroupProgress(group: GroupTask) {
        val scene = group.taskName
        val task = activeTasks[scene] ?: return
        task.downloadedBytes = group.downloadedBytes
        if (group.totalBytes > 0) task.totalBytes = group.totalBytes
        val percent = if (task.totalBytes > 0) (task.downloadedBytes * 100 / task.totalBytes).toInt() else 0
        for (client in task.tasksById.values) {
            runCatching { client.listener?.onProgress(scene, task.downloadedBytes, task.totalBytes, percent) }
        }
        (DownloadUi.handler.value as Handler).post(DownloadProgressTask(context, scene, task.downloadedBytes, task.totalBytes, 0L))
    }

    companion object {
        const val TAG = "DownloadEngine"
        const val STATE_PREPARE = 1
        const val STATE_PENDING = 2
        const val STATE_RUNNING = 3
        const val STATE_DOWNLOADED = 4
        const val STATE_PAUSED = 5
        const val STATE_DONE = 7
        const val STATE_FAILED = 8
        const val CODE_SHA256_MISMATCH = 10003
        const val CODE_NO_SPACE = 10710

        /** Puts one file's download and install result (code, time taken) on its record and logs it. */
        @JvmStatic
        fun reportFileDownload(record: DownloadEntity, resource: RemoteResource, code: Int, cost: Long) {
            record.code = code
            record.cost = cost
            Logger.info(TAG, "reportFileDownload ${resource.cacheKey()} ${record.fileName} size ${record.totalSize} " +
                "tries ${record.times} code $code cost $cost")
        }
    }
}
