/*
 * Runs one background job chosen by kind, from nine numbered cases and a catch-all. The jobs load
 * or run an AI ability and hand the response to a callback, install resources and report codes,
 * load emoji font metadata, pause a scene download, check for config updates before starting a
 * download of everything, and report process tracking events. The three untyped slots owner,
 * payload and extra hold different objects in each case. run casts them back by kind, so the
 * constructor call and the kind must agree or run fails with a ClassCastException. The only state
 * shared across runners is the per-api lock that case 8 takes from the manager's task queue.
 */
package ai.connect

import android.content.Context
import android.os.Bundle
import android.os.SystemClock
import androidx.emoji2.text.DefaultEmojiCompatConfig
import androidx.emoji2.text.EmojiCompat
import ai.runtime.AiEnvironment
import ai.runtime.Logger
import ai.runtime.ThreadPools
import app.ai.LocalAbilityService
import app.ai.loader.ServiceConnector
import app.ai.remote.AIQueryHelper
import app.cache.AIConfigCache
import app.daemon.event.MonitorRegistry
import app.download.request.DownloadRequest
import app.download.AtomicFutureHelper
import app.ai.format.TextHelper
import app.ai.track.ThreadUtil
import app.model.EventReporter
import app.resource.RemoteResource
import download.DownloadEntity
import app.stats.ConfigUpdateCallback
import app.stats.ConfigUpdater
import track.ProcTrackEvent
import app.util.FloatingActivityHelper
import app.util.AppUtils
import app.util.SystemUtils
import aievent.AppProcTrack
import aievent.LoadCostTrack
import ability.ServiceAbility
import install.ResourceInstaller
import ai.resource.LocalResource
import app.context.CallerInfo
import download.EntityTask
import com.xiaomi.aiservice.configuration.AIConfigManager
import com.xiaomi.aiservice.download.DownloadEventListener
import com.xiaomi.aiservice.download.DownloadManager
import com.xiaomi.aiservice.download.DownloadTask
import com.xiaomi.aiservice.download.ServiceHolder
import com.xiaomi.aiservice.download.SceneDownloadManager
import com.xiaomi.aiservice.download.UpdateCallback
import com.xiaomi.aiservice.runtime.AppAbility
import com.xiaomi.taiyi.sdk.base.data.AIConfig
import com.xiaomi.taiyi.sdk.base.utils.SdkLog
import com.xiaomi.taiyi.sdk.common.AIVersion
import com.xiaomi.taiyi.sdk.core.StartAsyncCallback
import com.xiaomi.taiyi.sdk.download.DownloadService
import com.xiaomi.taiyi.sdk.transfer.core.IAICallback
import com.xiaomi.taiyi.sdk.transfer.data.AIRequest
import install.Install
import manager.AIManager
import eventdispatch.EventDispatcher
import widget.DelegateHolder
import java.util.concurrent.ThreadPoolExecutor
import okhttp3.OkHttpClient

/**
 * Runnable that performs one of several tasks, selected by [kind].
 */
class TaskRunnable : Runnable {
    /**
     * Selects the branch in run. Values 0 to 8 have their own branches, and every other value,
     * negative ones included, falls to the tracking branch.
     */
    val kind: Int
    /**
     * The main object the job acts on, such as a manager, ability, context or install list. Its
     * type depends on kind.
     */
    val owner: Any?
    val payload: Any?
    val extra: Any?

    // Pauses the download of a scene
    constructor(manager: SceneDownloadManager, request: AIRequest, scene: String) {
        // The fixed kind matches the pause branch, which reads manager from owner, request from
        // payload and scene from extra.
        kind = 4
        owner = manager
        payload = request
        extra = scene
    }

    // Executes a request on a local ability
    constructor(callback: IAICallback, executor: LocalAbilityService, request: AIRequest) {
        // Here the callback goes into extra and the executor into owner, which is the layout
        // branch 7 reads.
        kind = 7
        extra = callback
        owner = executor
        payload = request
    }

    /**
     * General form that takes the request first. The caller supplies a kind whose branch expects
     * an AIRequest in payload.
     */
    constructor(request: AIRequest, owner: Any?, extra: Any?, kind: Int) {
        this.kind = kind
        payload = request
        this.owner = owner
        this.extra = extra
    }

    /**
     * General form with no type checks. The argument order is owner, extra, payload, which differs
     * from the field order.
     */
    constructor(owner: Any?, extra: Any?, payload: Any?, kind: Int) {
        this.kind = kind
        this.owner = owner
        this.extra = extra
        this.payload = payload
    }

    /**
     * Performs the job for kind on the calling thread. Nothing here switches threads except case
     * 2, which may move a DownloadTask to the pool, and case 3, which hands the emoji load to the
     * given executor.
     */
    override fun run() {
        when (kind) {
            0 -> { // loadSync and deliver the response
                val task = owner as ai.connect.AIManager
                val callback = extra as IAICallback
                val request = payload as AIRequest
                // A failure in either loadSync or onResponse is caught and only logged. The
                // callback may therefore never hear of a failed load.
                val result = runCatching {
                    val response = task.loadSync(request)
                    callback.onResponse(response)
                }.exceptionOrNull()
                if (result != null) Logger.warn(task.tag, "loadAsync onResponse error. ${result.message}")
            }
            1 -> { // install resources and report the last non-zero code
                // The list is read as Install items. An empty list skips the loop and reports 0.
                val installs = owner as ArrayList<Install>
                val context = payload as Context
                val callback = extra as UpdateCallback
                // Despite the name, this keeps the last non-zero code, not the largest. For
                // installs returning 0, 3, 0, 5 it ends at 5, and for 0, 7, 2 it ends at 2.
                var worstCode = 0
                for (install in installs) {
                    val result = ResourceInstaller.installSync(context, install)
                    if (result.second != 0) worstCode = result.second
                }
                callback.invoke(worstCode)
            }
            2 -> { // install a resource and report the download result
                val context = owner as Context
                val install = extra as Install
                val callbackInfo = payload as ConfigUpdateCallback?
                val result = ResourceInstaller.installSync(context, install)
                val resource = result.first as LocalResource?
                val code = result.second
                
                // The callback fields are reused as carriers. context holds the remote resource,
                // updateInfo holds the download record and callback holds the scene manager.
                if (callbackInfo != null) {
                    val remoteResource = callbackInfo.context as RemoteResource
                    val record = callbackInfo.updateInfo as DownloadEntity
                    val manager = callbackInfo.callback as SceneDownloadManager
                    val start = callbackInfo.startTime
                    // Only a zero install code queues the follow-up DownloadTask for the scene.
                    // Any other code is reported as the download result without a follow-up.
                    if (code == 0) {
                        val downloadTask = DownloadTask(manager, callbackInfo.scene, 1)
                        // The follow-up task runs on the pool when called from the main thread,
                        // keeping it off that thread. Otherwise it runs inline, before the report
                        // below.
                        if (ThreadUtil.isMainThread) {
                            ThreadPools.getExecutor().execute(downloadTask)
                        } else {
                            downloadTask.run()
                        }
                        // Cost is the time from the callback's startTime to now. If startTime was
                        // taken at 1000 ms and now is 1450 ms, 450 is reported.
                        val cost = SystemClock.elapsedRealtime() - start
                        SceneDownloadManager.reportFileDownload(record, remoteResource, 0, cost)
                    } else {
                        val cost = SystemClock.elapsedRealtime() - start
                        SceneDownloadManager.reportFileDownload(record, remoteResource, code, cost)
                    }
                }
            }
            3 -> { // load the emoji font metadata on the given executor
                val holder = owner as DelegateHolder
                val helper = extra as AtomicFutureHelper
                val executor = payload as ThreadPoolExecutor
                // Every path ends with the executor shut down exactly once. Success does it in
                // onInitialized, an async failure in onFailed, and a synchronous throw in the
                // catch block.
                try {
                    // The delegate must be a Context. Any other type throws here and is reported
                    // to the helper through the catch block.
                    val handler = holder.delegate as Context
                    val result = DefaultEmojiCompatConfig.create(handler)
                    if (result != null) {
                        // The executor is set before loading starts, so the load runs on it. The
                        // helper learns the outcome; the library keeps the loaded metadata itself.
                        result.setLoadingExecutor(executor)
                        result.registerInitCallback(object : EmojiCompat.InitCallback() {
                            override fun onInitialized() {
                                helper.complete(null)
                                executor.shutdown()
                            }

                            override fun onFailed(throwable: Throwable?) {
                                helper.failWith(throwable)
                                executor.shutdown()
                            }
                        })
                        EmojiCompat.init(result)
                    } else throw RuntimeException("EmojiCompat font provider not available on this device.")
                } catch (t: Throwable) {
                    // This also covers the null-config case just above, so the helper sees that
                    // RuntimeException as the failure.
                    helper.failWith(t)
                    executor.shutdown()
                }
            }
            4 -> { // pause the download of a scene
                val manager = owner as SceneDownloadManager
                val request = payload as AIRequest
                // The caller is looked up only for the state notice and the log. A missing entry
                // yields null and the pause still goes ahead.
                val callerInfo = manager.clientsByUidPid.get(request.uidPid)
                val scene = extra as String
                val downloadTask = manager.activeTasks.get(scene)
                // With no active task for the scene nothing happens, so pausing an idle scene is a
                // no-op.
                if (downloadTask != null) {
                    manager.notifySceneState(scene, SceneDownloadManager.STATE_PAUSED, 0x29db, callerInfo)
                    // Clearing the per-id map of the active task drops its pending items before
                    // the entity store is told about the scene.
                    downloadTask.tasksById.clear()
                    Logger.info("DownloadEngine", "pause $scene by $callerInfo")
                    val notifier = manager.entityStore
                    // The store update is posted to its handler rather than run here, so it
                    // happens later on that handler's thread with flag 0.
                    notifier.handler.post(EntityTask(notifier, scene, 0))
                }
            }
            5 -> { // checkDownloadAll
                val manager = owner as DownloadManager
                val updater = manager.settings
                val context = manager.context
                val caller = extra as CallerInfo
                val scene = payload as String
                
                // The result of checkUpdate decides what follows. Only 0 triggers a network fetch,
                // the exact value 10900 only reports an event, and any other code skips both and
                // is just logged.
                var updateCode = ConfigUpdater.checkUpdate(context, caller)
                // start is taken after checkUpdate, so the reported costs cover only the request
                // and its handling.
                val start = SystemClock.elapsedRealtime()
                if (updateCode == 0) {
                    try {
                        // The OkHttp call runs synchronously on this thread. A throw from
                        // building, executing or handling the request goes to handleFailure, whose
                        // code replaces updateCode.
                        val call = (updater.client.value as OkHttpClient).newCall(updater.buildRequest(caller))
                        val response = call.execute()
                        updateCode = ConfigUpdater.handleResponse(context, caller, response, SystemClock.elapsedRealtime() - start, scene)
                    } catch (e: Throwable) {
                        updateCode = ConfigUpdater.handleFailure(context, caller, e, SystemClock.elapsedRealtime() - start, scene)
                    }
                } else if (updateCode == 10900) {
                    ConfigUpdater.reportUpdateEvent(caller, updateCode, scene, SystemClock.elapsedRealtime() - start)
                }
                
                Logger.info("DownloadManager", "checkDownloadAll for $scene update $updateCode")
                // The download part runs only on Wi-Fi or VPN, even when the update check
                // succeeded. Otherwise a listener is registered and a job is scheduled so the
                // attempt can happen later.
                if (!SystemUtils.isWifiOrVpnConnected(context)) {
                    MonitorRegistry.register(manager.eventListener.value as DownloadEventListener)
                    AppUtils.scheduleDownloadJob(0x7d1, 600000L, 0L, context)
                    Logger.warn("DownloadManager", "checkDownloadAll for $scene skip by wifi or vpn unavailable!")
                } else {
                    val configs = manager.configuration.statisticsAllConfigs().configMap
                    // An empty config map means there is nothing to fetch. The agreement check
                    // that follows is reached only when configs exist.
                    if (configs.isEmpty()) {
                        Logger.info("DownloadManager", "checkDownloadAll for $scene no need download")
                    } else if (!AtomicFutureHelper.checkCtaAgreed()) {
                        Logger.warn("DownloadManager", "checkDownloadAll for $scene skip by user close switch!")
                    } else {
                        val service = manager.downloadService.value as DownloadService
                        service.downloader = manager.downloader.value as ServiceHolder
                        // The request carries only the scene and a uiFlag of -1. Its other header
                        // fields keep whatever defaults DownloadRequest has.
                        val request = DownloadRequest().apply {
                            this.scene = scene
                            uiFlag = -1
                        }
                        SdkLog.i("AIDownload", "AIDownload start scene: ${request.scene}")
                        service.context = context
                        // A request for an empty scene, or on a device without service support, is
                        // logged and dropped without reaching the connector.
                        if (!AIVersion.isServiceSupport(context)) {
                            SdkLog.e("AIDownload", "start service not support!")
                        } else if (request.scene.length > 0) {
                            SdkLog.i("AIDownload", "start $request")
                            // Two separate requests are made. This first one is stamped with
                            // setTime and sent inside the bundle under the key "request".
                            val transfer = AIRequest.CREATOR.createDownloadRequest(context)
                            transfer.headers.setTime()
                            val bundle = Bundle()
                            bundle.putParcelable("request", transfer)
                            // The second request carries the scene details and is stored in
                            // service.tasks by scene name, replacing any earlier entry for the
                            // same scene.
                            val downloadTransfer = AIRequest.CREATOR.createDownloadRequest(context)
                            val headers = downloadTransfer.headers
                            headers.putString("ai_scene", request.scene)
                            headers.putStringArrayList("ai_api_list", request.apiList)
                            headers.putStringArrayList("ai_resource_list", request.resourceList)
                            headers.putInt("download_ui_flag", request.uiFlag)
                            headers.putParcelable("pending_intent", request.pendingIntent)
                            headers.putString("ai_name", request.name)
                            headers.putString("ai_dialog_title", request.dialogTitle)
                            headers.putString("ai_dialog_main_content", request.dialogMainContent)
                            headers.putString("progress_title", request.progressTitle)
                            headers.putString("pause_title", request.pauseTitle)
                            service.tasks.put(request.scene, downloadTransfer)
                            (service.lazyExecutor.value as ServiceConnector).init(context, service.callback, bundle)
                        } else {
                            SdkLog.e("AIDownload", "start service request invalid!")
                        }
                    }
                }
            }
            6 -> { // execute on an app ability and deliver the response
                val ability = owner as AppAbility
                val callback = extra as IAICallback
                val request = payload as AIRequest
                // Same pattern as case 0. A throw from execute or from the callback is caught and
                // only logged with the ability's tag.
                val result = runCatching {
                    val response = ability.execute(request)
                    callback.onResponse(response)
                }.exceptionOrNull()
                if (result != null) TextHelper.logToAiLog("post onResponse error. ", result.message, ability.logTag)
            }
            7 -> { // execute on a local ability and deliver the response
                val executor = owner as LocalAbilityService
                val request = payload as AIRequest
                val callback = extra as IAICallback
                // Unlike cases 0 and 6, nothing is caught here. A throw from execute or onResponse
                // propagates to whatever thread runs this job.
                val response = executor.execute(request)
                callback.onResponse(response)
            }
            8 -> { // loadAsync from AIManager
                val request = payload as AIRequest
                val api = request.api
                val name = request.headers.abilityName
                // An empty api fails at once with 10400, without touching any lock.
                if (api.isEmpty()) {
                    SdkLog.w("AIManager", "loadAsync api is empty!")
                    (owner as StartAsyncCallback).onFailure(10400)
                } else {
                    val manager = extra as AIManager
                    // All loads for the same api go through this lock, so two runners for one api
                    // check the cache and load one after the other. Each branch below unlocks
                    // exactly once on its normal path.
                    val lock = manager.taskQueue.getOrCreateEntry(api)
                    lock.lock()
                    try {
                    val ability = manager.getAliveCache(api, name)
                    // A live cached ability short-circuits everything. The lock is released before
                    // onSuccess so the callback does not run under it.
                    if (ability != null) {
                        lock.unlock()
                        SdkLog.i("AIManager", "loadAsync $api from cache $ability")
                        (owner as StartAsyncCallback).onSuccess(ability)
                    } else {
                        val context = manager.context
                        val detail = AIQueryHelper.getAIDetails(context, request)
                        // Failure codes are 10425 when no detail is found and 10600 when the
                        // detail is not supported. When it is unavailable, the detail's own code
                        // is passed through.
                        if (detail == null) {
                            lock.unlock()
                            SdkLog.e("AIManager", "loadAsync $api detail is null!")
                            (owner as StartAsyncCallback).onFailure(10425)
                        } else if (!detail.isSupport) {
                            lock.unlock()
                            SdkLog.e("AIManager", "loadAsync $detail not support!")
                            (owner as StartAsyncCallback).onFailure(10600)
                        } else if (!detail.isAvailable) {
                            lock.unlock()
                            SdkLog.e("AIManager", "loadAsync $detail not available!")
                            (owner as StartAsyncCallback).onFailure(detail.code)
                        } else if (!request.headers.isLocalAffinity) {
                            manager.loadAsyncByRemote(request, owner as StartAsyncCallback, detail)
                            lock.unlock()
                        } else if (manager.localLoader.value == null) {
                            SdkLog.w("AIManager", "loadAsync $api localLoader is null")
                            manager.loadAsyncByRemote(request, owner as StartAsyncCallback, detail)
                            lock.unlock()
                        } else if (!FloatingActivityHelper.detectTsb(context)) {
                            SdkLog.w("AIManager", "loadAsync $detail tsb detect failed!")
                            manager.loadAsyncByRemote(request, owner as StartAsyncCallback, detail)
                            lock.unlock()
                        } else if (detail.allowInternal || context.packageName == "com.xiaomi.aiservice") {
                            val pair = manager.loadSyncByLocal(request, detail)
                            val service = pair.first as ServiceAbility?
                            val code = (pair.second as Number).toInt()
                            if (service == null) {
                                lock.unlock()
                                (owner as StartAsyncCallback).onFailure(code)
                            } else {
                                // The service is registered under its name while the lock is still
                                // held. A later runner that takes the same lock will therefore see
                                // the registration, and a nameless service is not stored.
                                service.getName()?.let { manager.serviceAbilities[it] = service }
                                lock.unlock()
                                (owner as StartAsyncCallback).onSuccess(service)
                            }
                        } else {
                            SdkLog.w("AIManager", "loadAsync $detail not allowInternal!")
                            manager.loadAsyncByRemote(request, owner as StartAsyncCallback, detail)
                            lock.unlock()
                        }
                    }
                    } catch (t: Throwable) {
                        lock.unlock()
                        throw t
                    }
                }
            }
            else -> { // appProcTrack
                // Reached for every kind other than 0 to 8. owner must be the stat Bundle, payload
                // the request and, when runInternal is set, extra a Context.
                val bundle = owner as Bundle
                val request = payload as AIRequest
                request.headers.productCode
                var trackLoadCode = 0
                // Request headers supply the app and SDK identity, and the bundle supplies the
                // measured values. Missing bundle keys give zeros, false or empty strings, except
                // sample, which defaults to 1.
                val track = ProcTrackEvent("ai_app_proc").apply {
                    method = ""
                    sample = 1
                    packageName = request.headers.packageName
                    appVersionName = request.headers.appVersionName
                    appVersionCode = request.headers.appVersionCode
                    sdkCode = request.headers.sdkCode
                    sdkName = request.headers.sdkName
                    basePath = AiEnvironment.getBasePath()
                    regionCode = AiEnvironment.getRegionCode()
                    durationLimit = AiEnvironment.getDurationLimit()
                    versionCode = 106
                    versionName = "1.0.6-f61112e-260120-SNAPSHOT01"
                    enableLoad = bundle.getBoolean("enableLoad", false)
                    // The load code is kept in a local because it is not stored on the event, and
                    // it is needed later for the load event.
                    trackLoadCode = bundle.getInt("loadCode", 0)
                    api = bundle.getString("api", "")
                    level = bundle.getInt("level", 0)
                    name = bundle.getString("name", "")
                    version = bundle.getLong("version", 0L)
                    method = bundle.getString("method", "")
                    code = bundle.getInt("code", 0)
                    specCode = bundle.getInt("specCode", 0)
                    bindCost = bundle.getLong("bindCost", 0L)
                    loadCost = bundle.getLong("loadCost", 0L)
                    appPreCost = bundle.getLong("appPreCost", 0L)
                    appPostCost = bundle.getLong("appPostCost", 0L)
                    servicePreCost = bundle.getLong("servicePreCost", 0L)
                    servicePostCost = bundle.getLong("servicePostCost", 0L)
                    totalCost = bundle.getLong("totalCost", 0L)
                    runCost = bundle.getLong("runCost", 0L)
                    appProcess = bundle.getString("appProcess", "")
                    serviceProcess = bundle.getString("serviceProcess", "")
                    runInternal = bundle.getBoolean("runInternal", false)
                    loadAppMem = bundle.getInt("loadAppMem", 0)
                    loadServiceMem = bundle.getInt("loadServiceMem", 0)
                    loadSysMem = bundle.getInt("loadSysMem", 0)
                    procAppMem = bundle.getInt("procAppMem", 0)
                    procServiceMem = bundle.getInt("procServiceMem", 0)
                    procSysMem = bundle.getInt("procSysMem", 0)
                    sample = bundle.getInt("sample", 1)
                    timestamp = bundle.getLong("timestamp", 0L)
                    Logger.info("TrackUtil", "appProcTrack: $this")
                }
                
                // One reporter instance, taken from the lazy handler, sends all events from this
                // branch. ai_app_proc is always sent first, whatever runInternal says.
                val result = EventDispatcher.lazyHandler
                (result.value as EventReporter).track("ai_app_proc", track.toMap())
                
                // With runInternal false, reporting stops after the single ai_app_proc event.
                if (track.runInternal) {
                    val context = extra as Context
                    var config: AIConfig? = null
                    // The config is looked up by name when the name is non-empty and by api
                    // otherwise. With both empty it stays null.
                    if (track.name.isNotEmpty()) {
                        val configManager = AIConfigManager.shared.get(context)
                        config = (configManager.configStore.value as AIConfigCache).getConfig(track.name)
                    } else {
                        if (track.api.isNotEmpty()) {
                            config = AIConfigManager.shared.get(context).getAIConfig(track.api, null).first as AIConfig?
                        }
                    }
                    if (config != null) {
                        config.code
                    }
                    // The proc event copies the shared fields first, then sets the extra values
                    // copyTo does not carry.
                    val aiProcTrack = AppProcTrack()
                    track.copyTo(aiProcTrack)
                    aiProcTrack.sample = track.sample
                    aiProcTrack.method = track.method
                    aiProcTrack.runCost = track.runCost
                    aiProcTrack.loadServiceMem = track.loadServiceMem
                    aiProcTrack.loadSysMem = track.loadSysMem
                    var loadTrack: LoadCostTrack? = null
                    // A load event is built only when enableLoad is set, and its loadCode is
                    // the bundle's loadCode.
                    if (track.enableLoad) {
                        loadTrack = LoadCostTrack()
                        track.copyTo(loadTrack)
                        loadTrack.loadCost = track.loadCost
                        loadTrack.loadCode = trackLoadCode
                        loadTrack.loadServiceMem = track.loadServiceMem
                        loadTrack.loadSysMem = track.loadSysMem
                    }
                    // When both events are built, ai_load is sent before ai_proc.
                    if (loadTrack != null) {
                        (result.value as EventReporter).track("ai_load", loadTrack.toMap())
                    }
                    (result.value as EventReporter).track("ai_proc", aiProcTrack.toMap())
                }
            }
        }
    }
}
