package com.xiaomi.taiyi.sdk.core

import android.app.Application
import android.content.Context
import android.os.Bundle
import android.os.RemoteException
import android.os.SystemClock
import com.xiaomi.taiyi.sdk.core.AIAbilityStartAsync as LoaderCallback
import ability.ServiceAbility
import ai.connect.TaskRunnable
import app.ai.format.TextHelper
import loader.ResponseCallback
import app.ai.remote.AIClientStub
import app.ai.remote.AIQueryHelper
import app.ai.remote.TrackManager
import app.ai.loader.ServiceConnector
import app.ai.track.ThreadUtil
import app.util.FloatingActivityHelper
import com.xiaomi.taiyi.sdk.base.data.AIConfig
import com.xiaomi.taiyi.sdk.base.data.AIDetail
import com.xiaomi.taiyi.sdk.base.utils.SdkLog
import com.xiaomi.taiyi.sdk.transfer.core.IAIAbility
import com.xiaomi.taiyi.sdk.transfer.core.IAICallback
import com.xiaomi.taiyi.sdk.transfer.data.AIRequest
import com.xiaomi.taiyi.sdk.transfer.data.AIResponse
import manager.AIManager
import manager.StopRunnable
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Base class for building AI Ability clients.
 *
 * Loads and binds the service that provides [api], then sends requests to it
 * synchronously ([execute]) or asynchronously ([post]). Both paths start the
 * ability first when it is not yet initialized. Request data can be moved into
 * a shared memory pool when the ability does not run in the calling process.
 *
 * @property api The unique identifier for the target AI ability service.
 */
abstract class AIAbility(context: Context, val api: String) {

    /**
     * The internal tag used for SDK logging, formatted as "AIAbility(api)".
     */
    val TAG = "AIAbility($api)"

    /**
     * Application context used for service management and resource access.
     * Note: Uses the application-level context to prevent memory leaks.
     */
    val app: Context = if (context is Application) context else context.applicationContext

    /**
     * The global singleton instance of [AIManager], responsible for service discovery
     * and connection pooling.
     */
    val manager = AIManager.CONFIG.get(app)

    /**
     * Id of the service that was last bound; used by [destroy] when no ability is bound.
     */
    var serviceId: String = ""

    /**
     * The metadata and binder handle for the currently active service instance.
     * This is populated after a successful [startSync] or [startAsync].
     */
    var serviceAbility: ServiceAbility? = null

    /**
     * Settings given through [initSettings].
     */
    private lateinit var _settings: AISettings

    /**
     * The settings for this ability client.
     * If [initSettings] was called before the first access, that instance is used;
     * otherwise a default [AISettings] is created.
     */
    val settings: AISettings by lazy {
        // The lazy block runs once, so initSettings calls after the first read of settings change
        // _settings but not the instance that settings returns.
        if (!::_settings.isInitialized) {
            _settings = AISettings()
        }
        _settings
    }

    /**
     * An optional logical ability name used to select a specific
     * functional mode within a service.
     */
    @Volatile var abilityName: String? = null

    companion object {
        /**
         * Number of instances created per API.
         * Used to make the client id of each instance unique.
         */
        private val instanceCounts = HashMap<String, Int>()
    }

    /**
     * Init blocks and property initializers run in declaration order, so this increment happens
     * before clientId below reads the count. The count is never decremented, so ids keep growing
     * for the life of the process.
     */
    init {
        // Track creation frequency for diagnostics
        instanceCounts[api] = (instanceCounts[api] ?: 0) + 1
        SdkLog.d(TAG, "init counter: ${instanceCounts[api]}")
    }

    /**
     * Returns the unique client identifier for this instance.
     */
    fun getId(): String {
        return clientId
    }

    /**
     * Internal unique identifier for this client instance.
     * Ends with the api and the creation count of this api.
     */
    private val clientId = "ability:${android.os.Process.myPid()}:${ThreadUtil.cpuCount}:$api$${instanceCounts[api]}"

    /**
     * Lazily initialized Binder stub for communicating with the server.
     */
    private val client: Lazy<AIClientStub> = lazy {
        AIClientStub(this)
    }

    /**
     * Replaces the default settings. Only takes effect before [settings] is first read.
     */
    fun initSettings(settings: AISettings) {
        _settings = settings
    }

    /**
     * Blocks the caller until the ability is initialized and bound to a service.
     *
     * @return Operation status code (0 for success, non-zero for initialization failure).
     */
    fun startSync(): Int {
        return startSyncCore(createRequest())
    }

    /**
     * Resolves and binds the service in the background.
     */
    fun startAsync() {
        startAsync(createRequest(), null)
    }

    /**
     * Loads and binds the service on the calling thread, using [request] for the load.
     * Used by [startSync] and by [execute] when the ability is not initialized.
     */
    private fun startSyncCore(request: AIRequest): Int {
        if (isInitialized()) {
            SdkLog.i(TAG, "start already initialized")
            return 0
        }
        // Loading blocks on a query and a bind, so it is refused on the main thread with 10300.
        if (ThreadUtil.isMainThread) {
            SdkLog.e(TAG, "start must on work thread")
            return 10300
        }

        // Reset local memory pool to ensure zero-copy state is fresh
        val clientStub = client.value
        clientStub.memoryLazy.value.closeAndClear()

        val manager = manager
        request.headers.tid = ThreadUtil.getThreadId()
        // Local affinity is requested only when settings allow running internally. Whether it is
        // honored is decided during the load.
        if (settings.runInternal) {
            SdkLog.i(TAG, "startSync enableLocalAffinity")
            request.headers.enableLocalAffinity()
        }

        // Perform synchronous load via AIManager
        val api = request.api
        val loadSync: Pair<ServiceAbility?, Int>
        // Error codes: 10400 for an empty api, 10425 when no detail is found, 10600 when the
        // ability is unsupported, otherwise the detail's own code.
        if (api.isEmpty()) {
            SdkLog.w("AIManager", "loadSync api is empty!")
            loadSync = Pair(null, 10400)
        } else {
            val abilityName = request.headers.abilityName
            // Every branch below must call unlock exactly once before loadSync is assigned,
            // because the lock is shared by all callers that load the same api.
            val lock = manager.taskQueue.getOrCreateEntry(api)
            lock.lock()
            try {
            val cached = manager.getAliveCache(api, abilityName)
            if (cached != null) {
                lock.unlock()
                SdkLog.i("AIManager", "loadSync $api from cache $cached")
                loadSync = Pair(cached, 0)
            } else {
                val context = manager.context
                val detail = AIQueryHelper.getAIDetails(context, request)
                if (detail == null) {
                    lock.unlock()
                    SdkLog.e("AIManager", "loadSync $api detail is null!")
                    loadSync = Pair(null, 10425)
                } else if (!detail.isSupport) {
                    lock.unlock()
                    SdkLog.e("AIManager", "loadSync $detail not support!")
                    loadSync = Pair(null, 10600)
                } else if (!detail.isAvailable) {
                    lock.unlock()
                    SdkLog.e("AIManager", "loadSync $detail not available!")
                    loadSync = Pair(null, detail.code)
                } else {
                    // Load in process only when local affinity is requested and allowed,
                    // otherwise fall back to the remote service
                    val result = if (!request.headers.isLocalAffinity()) {
                        manager.loadSyncByRemote(request, detail)
                    } else if (manager.localLoader.value == null) {
                        SdkLog.w("AIManager", "loadSync $api localLoader is null")
                        manager.loadSyncByRemote(request, detail)
                    } else if (!FloatingActivityHelper.detectTsb(context)) {
                        SdkLog.w("AIManager", "loadSync $detail tsb detect failed!")
                        manager.loadSyncByRemote(request, detail)
                    } else if (!detail.allowInternal && context.packageName != "com.xiaomi.aiservice") {
                        SdkLog.w("AIManager", "loadSync $detail not allowInternal!")
                        manager.loadSyncByRemote(request, detail)
                    } else {
                        manager.loadSyncByLocal(request, detail)
                    }
                    // The loaded ability is registered under its name before the lock is released.
                    // An ability with a null name is not registered.
                    result.first?.let { first ->
                        first.getName()?.let { manager.serviceAbilities[it] = first }
                    }
                    lock.unlock()
                    loadSync = result
                }
            }
            } catch (t: Throwable) {
                lock.unlock()
                throw t
            }
        }

        val ability = loadSync.first
        val code = loadSync.second
        SdkLog.i(TAG, "startSync code = $code ability = $ability")
        if (ability == null) {
            return code
        }
        val bind = bind(ability)
        SdkLog.i(TAG, "startSync bind = $bind")
        return bind
    }

    /**
     * Returns true if the client is currently bound to a server-side service instance.
     */
    fun isInitialized(): Boolean {
        val serviceAbility = serviceAbility
        if (serviceAbility == null) {
            return false
        }
        val manager = manager
        val service = serviceAbility.service
        // A local service only needs to be available. A remote one also needs a connected loader
        // for its service id.
        if (service.isLocal) {
            if (serviceAbility.isAvailable()) {
                return true
            }
        } else {
            val remoteLoader = manager.loaders[service.id]
            if (remoteLoader != null
                    && remoteLoader.connection.isConnected()
                    && serviceAbility.isAvailable()) {
                return true
            }
        }
        return false
    }

    /**
     * Determines if this ability call runs in the calling process.
     *
     * Returns true if:
     * - The settings allow internal/local affinity execution.
     * - The bound service is local, or, when nothing is bound yet, the ability detail allows internal use.
     */
    fun isInternal(): Boolean {
        val settings = settings
        if (!settings.runInternal) {
            return false
        }

        var allowInternal: Boolean?
        val serviceAbility = serviceAbility
        // Before binding, this queries the ability detail on every call. A missing detail counts
        // as not internal.
        allowInternal = if (serviceAbility != null) {
            serviceAbility.service.isLocal
        } else {
            val app = app
            val detailRequest = AIRequest.CREATOR.createProviderRequest(app, api)
            val queryAIDetail = AIQueryHelper.getAIDetails(app, detailRequest)
            if (queryAIDetail == null) null else queryAIDetail.allowInternal
        }

        return allowInternal == true
    }

    /**
     * Indicates if the current device or environment supports this ability.
     * Performs a quick configuration check if the service is not yet loaded.
     */
    open fun isSupport(): Boolean {
        // Once an ability is bound, support is assumed without checking the config.
        if (serviceAbility == null) {
            val aIConfig = getAIConfig()
            if (aIConfig == null || aIConfig.disabled) {
                return false
            }
        }
        return true
    }

    /**
     * Returns the configuration of this ability.
     */
    fun getAIConfig(): AIConfig? {
        val ctx = app
        val request = createRequest()
        val api = request.api
        if (api.isEmpty()) {
            SdkLog.e("AIQuery", "getAIConfig $api empty!")
            return null
        }

        // A failed response is still passed to AIConfig.parse, which decides what to return for
        // it.
        var response = AIQueryHelper.queryByCall(ctx, request, "getAIConfig")
        if (!response.isSuccessful()) {
            SdkLog.e("AIQuery", "getAIConfig $api failed! ${response.code}")
        }

        return AIConfig.parse(api, response)
    }

    /**
     * Queries the system for detailed information about this specific ability instance.
     */
    fun getAIDetail(): AIDetail? {
        val request = createRequest()
        return AIQueryHelper.getAIDetails(app, request)
    }

    /**
     * Executes client-side preprocessing before a request is transmitted.
     * Moves data buffers to the shared memory pool when the ability runs in another process.
     */
    private fun preProcess(request: AIRequest): Int {
        val startApp = request
        startApp.headers.putLong("track:start_app_pre_proc", SystemClock.elapsedRealtime())
        startApp.headers.tid = ThreadUtil.getThreadId()
        client.value.memory.get()?.let { memory ->
            startApp.body.memoryPool = memory
        }
        // Shared memory is used only when the call leaves the process. In-process calls keep their
        // buffers as they are.
        startApp.body.setShareMemoryState(!isInternal())

        // A non-zero code here stops the request before it reaches the service.
        val (preProcCode, frames) = startApp.body.distribute()
        SdkLog.i(TAG, "preProcess $preProcCode. ${frames.size}")

        startApp.headers.putLong("track:end_app_pre_proc", SystemClock.elapsedRealtime())
        return preProcCode
    }

    /**
     * Asks the service to preload this ability in the background.
     */
    @JvmOverloads
    fun preload(extras: Bundle? = null) {
        SdkLog.i(TAG, "preload start")
        val request = createRequest()
        request.headers.method = "ai:method:preload_async"
        // Extras are copied into the headers after the method is set.
        extras?.let { request.headers.putAll(it) }

        post(request, object : ResponseCallback {
            override fun onResponse(response: AIResponse) {
                SdkLog.i(TAG, "preload end ${response.code}")
            }
        })
    }

    /**
     * Executes synchronous data processing logic.
     * This method performs required initialization, pre-processing, remote execution,
     * and post-processing on the current thread.
     *
     * @return The final [AIResponse] including results from the ability.
     */
    private fun doExecute(request: AIRequest): AIResponse {
        if (ThreadUtil.isMainThread) {
            SdkLog.e(TAG, "execute must on work thread!")
            val response = AIResponse.CREATOR.create(request)
            response.code = 10300
            return response
        }

        // The first execute on an unbound client loads and binds the service on this thread. The
        // body records that a load happened and its code.
        if (!isInitialized()) {
            // Force synchronous boot if not already ready
            val start = startSyncCore(request)
            request.body.putBoolean("track:enable_load", true)
            request.body.putInt("track:load_code", start)
            if (start != 0) {
                SdkLog.e(TAG, "execute start fail. $start")
                val response = AIResponse.CREATOR.create(request)
                response.code = start
                return response
            }
        }
        // Start can report success while serviceAbility is still null. That case is answered with
        // 10500.
        val ability = serviceAbility
        if (ability == null) {
            SdkLog.e(TAG, "execute ability is null")
            val response = AIResponse.CREATOR.create(request)
            response.code = 10500
            return response
        }
        try {
            val preProcess = preProcess(request)
            if (preProcess != 0) {
                val response = AIResponse.CREATOR.create(request)
                response.code = preProcess
                return response
            }

            // A null result from the service makes !! throw. That throw is caught below and
            // reported as 10502. postProcess also runs on the error responses built below.
            return ability.ability.execute(request)!!.also {
                postProcess(request, it)
            }
        } catch (re: RemoteException) {
            TextHelper.logSdkError("execute remote error. ", re.message, TAG)
            val response = AIResponse.CREATOR.create(request)
            response.code = 10501
            postProcess(request, response)
            return response
        } catch (t: Throwable) {
            TextHelper.logSdkError("execute error. ", t.message, TAG)
            val response = AIResponse.CREATOR.create(request)
            response.code = 10502
            postProcess(request, response)
            return response
        }
    }

    fun bind(ability: ServiceAbility): Int {
        // serviceAbility and serviceId are set before the remote bind runs. serviceId stays set when
        // bind throws or returns non-zero; serviceAbility is cleared.
        serviceAbility = ability
        val id = ability.service.id
        serviceId = id

        try {
            val code = ability.ability.bind(client.value, createRequest())
            if (code != 0) serviceAbility = null
            return code
        } catch (t: Throwable) {
            serviceAbility = null
            TextHelper.logSdkError("bind error. ", t.message, TAG)
            return 10505
        }
    }

    /**
     * Executes client-side postprocessing after receiving a server response.
     * Cleans up shared memory buffers and records tracking data.
     */
    private fun postProcess(request: AIRequest, response: AIResponse) {
        val startApp = response
        startApp.headers.putLong("track:start_app_post_proc", SystemClock.elapsedRealtime())

        val internal = isInternal()
        response.headers.putBoolean("track:run_internal", internal)

        // Each step runs in its own runCatching, so a failure in one step still lets the later
        // ones run. In particular the buffers are still freed when filling in metadata fails.
        runCatching {
            if (response.headers.abilityName.isEmpty()) {
                serviceAbility?.ability?.name()?.let {
                    response.headers.abilityName = it
                }
            }
            if (response.headers.abilityVersion <= 0) {
                serviceAbility?.ability?.version()?.let { response.headers.abilityVersion = it }
            }
        }

        runCatching {
            val tmp = response.body
            val (postProcCode, frames) = tmp.collect(true)
            SdkLog.i(TAG, "postProcess $postProcCode. ${frames.size}")

            // Release server buffers associated with this interaction
            val ability = serviceAbility
            if (ability != null) {
                // Tells the service to free the shared memory frames it handed to this client id,
                // one id per collected frame.
                ability.ability.getMemory(getId())?.let {
                    val memIds = ArrayList<Int>(frames.size)
                    frames.forEach { f -> memIds += f.shareMemId }
                    it.free(memIds)
                }
            }

            // A collect failure overwrites the code only when the service reported success, so an
            // earlier service error is kept.
            if (response.code == 0) {
                response.code = postProcCode
            }
        }.onFailure {
            TextHelper.logSdkError("postProcess error. ", it.message, TAG)
        }

        runCatching {
            request.body.free()
            response.body.free()
            // The response's memory pool is synced back into the client memory so that later
            // requests can reuse it.
            response.body.memoryPool?.let {
                client.value.memory.sync(it)
            }
        }

        startApp.headers.putLong("track:end_app_post_proc", SystemClock.elapsedRealtime())
    }

    /**
     * Core implementation of the asynchronous bootstrap logic.
     * Resolves and binds the service on the manager's executor.
     */
    private fun startAsync(request: AIRequest, callback: LoaderCallback?) {
        // When the client is already initialized, this returns without invoking callback.
        if (isInitialized()) {
            SdkLog.i(TAG, "startAsync already initialized")
            return
        }
        SdkLog.i(TAG, "startAsync...")

        // Reset local memory pool before a new service is bound
        val clientStub = client.value
        clientStub.memoryLazy.value.closeAndClear()

        val manager = manager
        request.headers.tid = ThreadUtil.getThreadId()
        if (settings.runInternal) {
            SdkLog.i(TAG, "startAsync enableLocalAffinity")
            request.headers.enableLocalAffinity()
        }

        // Hand off resolution to the global manager's executor
        val loaderCallback = object : LoaderCallback {
            override fun onSuccess(ability: ServiceAbility) {
                val bind = bind(ability)
                SdkLog.i(TAG, "startAsync onSuccess bind = $bind")
                if (bind == 0) {
                    callback?.onSuccess(ability)
                } else {
                    callback?.onFailure(bind)
                }
            }

            override fun onFailure(code: Int) {
                SdkLog.e(TAG, "startAsync onFailure $code")
                callback?.onFailure(code)
            }
        }
        // Loading runs on the manager's executor, so the callbacks below run there rather than on
        // the caller's thread.
        manager.executor.execute(TaskRunnable(request, loaderCallback, manager, 8))
    }

    /**
     * Sends a request with a specific lifecycle callback.
     * Starts the ability first when it is not initialized.
     */
    private fun postInner(request: AIRequest, callback: IAICallback) {

        val ability = serviceAbility
        // The ability is read before this check, so a binding that finishes in between is not
        // picked up until the next call.
        if (!isInitialized()) {
            startAsync(request, object : LoaderCallback {
                override fun onSuccess(ab: ServiceAbility) {
                    request.body.putBoolean("track:enable_load", true)
                    request.body.putInt("track:load_code", 0)
                    // The thread id is set again because the loader callback runs on an executor
                    // thread, not the one that called post.
                    request.headers.tid = ThreadUtil.getThreadId()
                    try {
                        post(ab.ability, request, callback)
                    } catch (t: Throwable) {
                        TextHelper.logSdkError("post error. ", t.message, TAG)
                        val response = AIResponse.CREATOR.create(request)
                        response.code = if (t is RemoteException) 10503 else 10504
                        callback.onResponse(response)
                    }
                }

                // A load failure is delivered as a response that carries the load code, so the
                // caller's callback runs on failure too.
                override fun onFailure(code: Int) {
                    request.body.putBoolean("track:enable_load", true)
                    request.body.putInt("track:load_code", code)
                    val response = AIResponse.CREATOR.create(request)
                    response.code = code
                    callback.onResponse(response)
                }
            })
            return
        }
        if (ability == null) {
            val response = AIResponse.CREATOR.create(request)
            response.code = 10500
            callback.onResponse(response)
            return
        }

        try {
            val tmp = ability.ability
            val preProcess = preProcess(request)
            if (preProcess != 0) {
                val response = AIResponse.CREATOR.create(request)
                response.code = preProcess
                callback.onResponse(response)
            } else {
                tmp.post(request, callback)
            }
        } catch (re: RemoteException) {
            TextHelper.logSdkError("post remote error. ", re.message, TAG)
            val response = AIResponse.CREATOR.create(request)
            response.code = 10503
            callback.onResponse(response)
        } catch (t: Throwable) {
            TextHelper.logSdkError("post error. ", t.message, TAG)
            val response = AIResponse.CREATOR.create(request)
            response.code = 10504
            callback.onResponse(response)
        }
    }

    /**
     * Pre-processes the request and posts it to the given ability.
     */
    private fun post(ability: IAIAbility, request: AIRequest, callback: IAICallback) {
        val preProcess = preProcess(request)
        if (preProcess != 0) {
            val response = AIResponse.CREATOR.create(request)
            response.code = preProcess
            callback.onResponse(response)
            return
        }
        ability.post(request, callback)
    }

    /**
     * Sends a request with a standard [ResponseCallback].
     * This is the primary entry point for asynchronous communication.
     */
    fun post(request: AIRequest, callback: ResponseCallback) {
        postInner(request, object : IAICallback.Stub() {
            override fun onResponse(response: AIResponse) {
                // postProcess runs before tracking and before the caller's callback, so both see
                // the final code and headers.
                postProcess(request, response)
                if (settings.enableTrack) {
                    trackManager.value.track(this@AIAbility, request, response)
                }
                callback.onResponse(response)
            }
        })
    }

    /**
     * Lazily obtained [TrackManager] for this client.
     */
    private val trackManager: Lazy<TrackManager> = lazy {
        TrackManager.config.get(app)
    }

    /**
     * Blocks until the request is fully processed and returns the final [AIResponse].
     * Must not be called on the main thread.
     */
    fun execute(request: AIRequest): AIResponse {
        val execute = doExecute(request)
        // Tracking records failed responses as well, including main-thread rejections.
        if (settings.enableTrack) {
            trackManager.value.track(this, request, execute)
        }
        return execute
    }

    /**
     * Asks the service to release the resources of this ability asynchronously.
     */
    fun free() {
        SdkLog.i(TAG, "release start")
        val request = createRequest()
        request.headers.method = "ai:method:release_async"
        // Because post starts the ability when it is not initialized, releasing an unbound client
        // first loads and binds it.
        post(request, object : ResponseCallback {
            override fun onResponse(response: AIResponse) {
                SdkLog.i(TAG, "release end ${response.code}")
            }
        })
    }

    /**
     * Retrieves the parameters that this ability supports.
     */
    @Throws(JSONException::class)
    fun acquireParams(): JSONArray {
        val request = createRequest()
        request.headers.method = "ai:method:acquire_params"
        val response = execute(request)

        // A missing or empty list gives an empty array. An entry that is not a JSON object throws
        // JSONException to the caller. On the main thread execute answers with 10300 and no list,
        // so the result is empty.
        val acquireParams: ArrayList<String>? = response.body.getStringArrayList("ability_param_list", null)
        val array = JSONArray()
        if (acquireParams != null && acquireParams.isNotEmpty()) {
            for (param in acquireParams) {
                array.put(JSONObject(param))
            }
        }

        return array
    }

    /**
     * The API level used for request versioning and compatibility checks.
     */
    open fun apiLevel(): Int {
        return 1
    }

    /**
     * Constructs a request prefilled with standard SDK headers and tracking settings.
     */
    open fun createRequest(): AIRequest {
        val request: AIRequest = AIRequest.CREATOR.createAbilityRequest(app, api)
        request.headers.setApiLevel(apiLevel())
        request.headers.setClientId(clientId)

        request.headers.putInt("track_type", settings.trackSettings.type)
        request.headers.putInt("track_period", settings.trackSettings.period)
        request.headers.putInt("track_num", settings.trackSettings.num)

        // The ability-name header is set only when a non-empty name is configured. Otherwise the
        // service chooses.
        if (!abilityName.isNullOrEmpty()) {
            request.headers.setAbilityName(abilityName!!)
        }

        return request
    }

    /**
     * Stops the ability and releases the service connection when no other
     * ability still uses it.
     */
    fun destroy() {
        SdkLog.i(TAG, "destroy")
        // The id is read before stopSync, because stopSync clears serviceAbility. serviceId covers
        // the case where the ability was already stopped.
        val id = serviceAbility?.service?.id ?: serviceId
        stopSync()
        if (id.isEmpty()) {
            return
        }

        // The service connection is dropped only when no available ability
        // of another api still uses the same service id.
        val api = api
        val manager = manager
        val serviceAbilities = manager.serviceAbilities
        // Another api may share the same service id. The connection is dropped only when none of
        // those other abilities is still available. In that case every entry for this service id
        // is removed, not just this api's.
        val apiList = serviceAbilities.filterValues { it.service.id == id }
        val tags = apiList.values.map { it.getName() }
        runCatching {
            val available = apiList.values.find { it.isAvailable() && it.getApi() != api }
            if (available == null) {
                SdkLog.i("AIManager", "destroy $id by $api for $tags")
                val remoteLoader = manager.loaders[id]
                remoteLoader?.connection?.destroy()
                tags.forEach { serviceAbilities.remove(it) }
            }
        }.onFailure { ex ->
            SdkLog.w("AIManager", "destroy $id by $api err. ${ex.message}")
        }
        // The shared binder cache is cleared only once no ability of any api remains registered.
        if (serviceAbilities.isEmpty()) {
            val serviceBinder = manager.serviceBinder
            (serviceBinder.value as ServiceConnector).destroy()
        }
    }

    /**
     * Synchronously unbinds the service instance and clears the local memory pool.
     *
     * @return The result status code from the server-side unbind operation.
     */
    fun stopSync(): Int {
        // Nothing is sent when no ability is bound or no name is known. 0 is returned in both
        // cases.
        val ability = serviceAbility ?: return 0
        val name = ability.ability?.name() ?: abilityName ?: return 0
        val manager = manager
        val requestStop = createRequest()
        requestStop.headers.tid = ThreadUtil.getThreadId()
        val code = manager.unbind(requestStop, name).code

        val clientStub = client.value
        // The memory pool is cleared and the binding dropped whatever code unbind returned.
        clientStub.memoryLazy.value.closeAndClear()

        serviceAbility = null
        return code
    }

    /**
     * Asynchronously unbinds the service instance on the manager's executor.
     */
    fun stopAsync() {
        // serviceAbility stays set until the stop callback runs, so isInitialized can still report
        // true in the meantime.
        val ability = serviceAbility ?: return
        val name = ability.ability.name() ?: abilityName ?: return
        val manager = manager

        val requestStop = createRequest()
        requestStop.headers.tid = ThreadUtil.getThreadId()
        val stopCallback = object : ResponseCallback {
            override fun onResponse(response: AIResponse) {
                val clientStub = client.value
                clientStub.memoryLazy.value.closeAndClear()
                serviceAbility = null
            }
        }
        manager.executor.execute(StopRunnable(stopCallback, manager, name, requestStop))
    }
}
