/*
 * Finds, loads and releases ability proxies, producing ServiceAbility objects either through a
 * local loader or through remote services, with one RemoteAbilityLoader per service id.
 * getAliveCache serves from serviceAbilities after checking the connection and binder, and evicts
 * dead entries. The sync loaders return a ServiceAbility, or null, paired with a result code,
 * while loadAsyncByRemote reports through callbacks. acquireLoader is the shared entry point for
 * the remote paths. Along the load paths, start and end timestamps plus memory readings are
 * written into the request's headers and body under track: keys.
 */
package manager

import ability.ServiceAbility
import android.content.Context
import android.os.Bundle
import android.os.IBinder
import android.os.SystemClock
import app.ai.callback.AbilityNode
import app.channel.ProfilerMonitorDbManager
import com.xiaomi.aiservice.configuration.LazyHolder
import com.xiaomi.taiyi.sdk.base.data.AIDetail
import com.xiaomi.taiyi.sdk.base.data.ServiceInfo
import com.xiaomi.taiyi.sdk.base.utils.SdkLog
import com.xiaomi.taiyi.sdk.core.AIAbilityStartAsync
import com.xiaomi.taiyi.sdk.core.ability.IAbilityLoader
import com.xiaomi.taiyi.plugin.local.LocalAbilityLoader
import com.xiaomi.taiyi.sdk.core.connect.ConnectorFactory
import com.xiaomi.taiyi.sdk.transfer.core.IAICoreService
import com.xiaomi.taiyi.sdk.transfer.core.IAIManager
import com.xiaomi.taiyi.sdk.transfer.data.AIRequest
import com.xiaomi.taiyi.sdk.transfer.data.AIResponse
import app.ai.format.TextHelper
import app.ai.loader.ConnectCallback
import app.ai.loader.ServiceConnector
import app.ai.remote.AIQueryHelper
import app.ai.remote.BindCallback
import app.ai.remote.LoadCallback
import app.ai.remote.RemoteAbilityLoader
import ai.runtime.AiThreadFactory
import app.ai.track.DeviceUtil
import app.ai.track.ThreadUtil
import app.ai.track.ValueProvider
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref

class AIManager(@JvmField val context: Context) {

    companion object {
        private const val TAG = "AIManager"

        @JvmField
        val CONFIG = LazyHolder(ConnectorFactory.INSTANCE)
    }

    /**
     * unbind takes the lock entry this returns for the proxy's api and holds it across the remote
     * unbind and the cache cleanup.
     */
    @JvmField
    val taskQueue = ProfilerMonitorDbManager(14)

    @JvmField
    val executor = Executors.newSingleThreadExecutor(AiThreadFactory(2))

    /**
     * Holds one loader per service id and is filled by acquireLoader; getAliveCache and unbind
     * consult the loader's connection to judge whether a remote ability is still usable.
     */
    @JvmField
    internal val loaders = ConcurrentHashMap<String, RemoteAbilityLoader>()

    // cache local loader
    val localLoader: Lazy<IAbilityLoader?> = lazy { LocalAbilityLoader(context) }

    /**
     * Holds the callbacks waiting per api; a non-empty set tells loadAsyncByRemote that a load for
     * that api is already in flight, so a new caller only joins the set.
     */
    @JvmField
    val asyncCallbacks = ConcurrentHashMap<String, MutableSet<AIAbilityStartAsync>>()

    // cache proxy for each api
    @JvmField
    val serviceAbilities = ConcurrentHashMap<String, ServiceAbility>()

    // cache service
    val serviceBinder = lazy(ValueProvider(8))

    /**
     * With no serviceId, the first cached ability whose api matches is used; ConcurrentHashMap has
     * no iteration order, so with several matches the pick isn't fixed. A remote ability is
     * evicted when its loader is missing or disconnected, and then any ability is evicted when
     * isAvailable is false. Because isAvailable turns exceptions into true, only a clean negative
     * answer evicts. Eviction removes the key serviceId when one is given, otherwise the ability's
     * name.
     */
    fun getAliveCache(api: String?, serviceId: String?): ServiceAbility? {
        val ability = if (serviceId.isNullOrEmpty()) {
            serviceAbilities.values.firstOrNull { it.getApi() == api }
        } else {
            serviceAbilities[serviceId]
        }
        if (ability == null) {
            return null
        } else {
            val serviceInfo = ability.service
            if (!serviceInfo.isLocal()) {
                val loader = loaders[serviceInfo.id]
                if (loader == null || !loader.connection.isConnected()) {
                    SdkLog.w(
                        TAG,
                        "getAliveCache $api $serviceId is dead, remove $ability from cache"
                    )
                    val name = serviceId ?: ability.getName()
                    serviceAbilities.remove(name)
                    return null
                }
            }
            if (ability.isAvailable()) {
                return ability
            }
            SdkLog.w(
                TAG,
                "getAliveCache $api $serviceId is dead, remove $ability from cache"
            )
            val name = serviceId ?: ability.getName()
            serviceAbilities.remove(name)
            return null
        }
    }

    /**
     * Returns the ability with the loader's response code, or null with a fixed code when there is
     * no local loader, the details cannot be re-queried, or the resources are still not unwrapped.
     * A null proxy from loadSync still returns the loader's code.
     */
    fun loadSyncByLocal(request: AIRequest, details: AIDetail): Pair<ServiceAbility?, Int> {
        val api = request.api
        val abilityLoader = localLoader.value
        if (abilityLoader == null) {
            SdkLog.w(TAG, "loadSyncByLocal $api localLoader is null")
            return Pair(null, 10303)
        } else {
            request.headers.putLong("track:start_load", SystemClock.elapsedRealtime())
            request.body.putInt("track:load_sys_mem", DeviceUtil.getMemAvailable())
            request.body.putInt("track:load_app_mem", DeviceUtil.getTotalPss())

            var newDetails = details
            val result = newDetails.result
            // The flag defaults to true, so only details that explicitly mark resources as not
            // unwrapped take the prepare path.
            if (result != null && !result.getBoolean("resource_unwrapped", true)) {
                val extras = Bundle()
                extras.putParcelable("request", request)
                // When connect yields no binder, prepare is skipped, but the details are still
                // re-queried and re-checked below.
                val pair = (serviceBinder.value as ServiceConnector).connect(context, extras)
                val binder = pair.first as IBinder?
                if (binder != null) {
                    val bindCode = IAICoreService.Stub.asInterface(binder).prepare(request).code
                    SdkLog.i(TAG, "prepare $bindCode")
                }
                newDetails = AIQueryHelper.getAIDetails(context, request)
                    ?: return Pair(null, 10401)
                if (newDetails.result?.getBoolean("resource_unwrapped", true) == false) {
                    SdkLog.e(TAG, "loadSyncByLocal $api resource not unwrapped");
                    return Pair(null, 11018)
                }
            }
            val response = abilityLoader.loadSync(request, newDetails)
            request.headers.putLong("track:end_load", SystemClock.elapsedRealtime())
            val proxy = response.ability
            val serviceAbility = if (proxy == null) {
                null
            } else {
                ServiceAbility(proxy, ServiceInfo.localService(context))
            }
            return Pair(serviceAbility, response.code)
        }
    }

    /**
     * Connects the loader if needed, then calls loadSync on the remote manager and wraps the proxy
     * with the loader's serviceId. A failure comes back as a null ability with a code: the
     * acquireLoader code, the connect code, 10101 for a connected loader without a manager, 10101
     * for an exception in loadSync, or the response's own code.
     */
    fun loadSyncByRemote(request: AIRequest, details: AIDetail): Pair<ServiceAbility?, Int> {
        val api = request.api
        val pair = acquireLoader(request, details)
        val loader = pair.first
        val code = pair.second
        if (loader == null) {
            SdkLog.w(TAG, "loadSyncByRemote $api acquireLoader failed! code $code")
            return Pair(null, code)
        } else {
            val connectResult: Pair<IAIManager?, Int>
            if (!loader.connection.isConnected()) {
                request.headers.putLong("track:start_bind", SystemClock.elapsedRealtime())
                val connection = loader.connection
                // Holding the connection's monitor lets only one thread run the connect at a time;
                // a thread that waited here re-checks and reuses a manager the previous thread set
                // up.
                connectResult = synchronized(connection) {
                    val current = connection.manager
                    if (current != null && connection.isConnected()) {
                        SdkLog.i(connection.tag, "connect connected.")
                        Pair(current, 0)
                    } else if (ThreadUtil.isMainThread) {
                        SdkLog.e(connection.tag, "connect on main thread!")
                        Pair(connection.manager, 10300)
                    } else {
                        SdkLog.i(connection.tag, "connect start")
                        // A CountDownLatch cannot be reset, so each attempt gets a new one before
                        // init is called with the callback that shares ref.
                        connection.latch = CountDownLatch(1)
                        val ref = Ref.IntRef()
                        val connectCallback = ConnectCallback(connection, ref, 1)
                        connection.init(context, connectCallback)
                        // wait up to 4 seconds for the service connection
                        try {
                            connection.latch.await(4000L, TimeUnit.MILLISECONDS)
                        } catch (e: InterruptedException) {
                            SdkLog.e(connection.tag, "connect await error. ${e.message}")
                            if (connection.manager == null) {
                                ref.element = 10301
                            }
                        }
                        connection.callbacks.remove(connectCallback)
                        // A present manager always wins with code 0. Without one, a code already
                        // set by the callback or the interrupt branch is kept, and 0 becomes
                        // 10302. For example, a 4000 ms timeout with no callback leaves the
                        // manager null and ref at 0, so the pair is (null, 10302) and state is set
                        // to 3.
                        if (connection.manager == null && ref.element == 0) {
                            ref.element = 10302
                            SdkLog.e(connection.tag, "connect await timeout 4000")
                        } else if (connection.manager != null) {
                            ref.element = 0
                        }
                        if (connection.manager == null) {
                            connection.state = 3
                        }
                        SdkLog.i(
                            connection.tag,
                            "connect end. service = ${connection.manager} code =  ${ref.element}"
                        )
                        Pair(connection.manager, ref.element)
                    }
                }
                request.headers.putLong("track:end_bind", SystemClock.elapsedRealtime())
            } else {
                val current = loader.connection.manager
                val currentCode = if (current == null) 10101 else 0
                connectResult = Pair(current, currentCode)
            }
            val service = connectResult.first
            val code1 = connectResult.second
            val response: AIResponse
            if (service == null) {
                response = AIResponse.CREATOR.create(request)
                response.code = code1
            } else {
                // Any exception from the remote call becomes a 10101 response; the finally block
                // stamps track:end_load on both paths.
                response = try {
                    request.headers.putLong("track:start_load", SystemClock.elapsedRealtime())
                    request.body.putInt("track:load_sys_mem", DeviceUtil.getMemAvailable())
                    request.body.putInt("track:load_app_mem", DeviceUtil.getTotalPss())
                    service.loadSync(request)
                } catch (e: Throwable) {
                    SdkLog.e(loader.tag, "load bindSync exception: ${e.message}")
                    AIResponse.CREATOR.create(request, 10101)
                } finally {
                    request.headers.putLong("track:end_load", SystemClock.elapsedRealtime())
                }
            }

            val proxy = response.ability
            val serviceAbility = if (proxy == null) {
                null
            } else {
                ServiceAbility(proxy, loader.serviceId)
            }
            return Pair(serviceAbility, response.code)
        }
    }

    /**
     * Only the first caller for an api starts a load; later callers are added to asyncCallbacks
     * and return. The started load carries an AbilityNode holding the api, the loader and this
     * manager into LoadCallback or BindCallback. A loader failure goes straight to
     * callback.onFailure without touching asyncCallbacks.
     */
    fun loadAsyncByRemote(
        request: AIRequest,
        callback: AIAbilityStartAsync,
        details: AIDetail
    ) {
        val api = request.api
        val pair = acquireLoader(request, details)
        val loader = pair.first
        val code = pair.second
        if (loader == null) {
            SdkLog.w(TAG, "loadAsyncByRemote $api acquireLoader failed! code $code")
            callback.onFailure(code)
        } else {
            var hasAsyncTask = false
            // compute runs atomically per key, so checking whether the set was empty and adding
            // the callback happen as one step, and two racing callers cannot both see the set as
            // empty.
            asyncCallbacks.compute(api) { _, old ->
                val set: MutableSet<AIAbilityStartAsync> = old ?: mutableSetOf()
                hasAsyncTask = set.isNotEmpty()
                set.add(callback)
                set
            }
            if (!hasAsyncTask) {
                val node = AbilityNode(0)
                node.api = api
                node.loader = loader
                node.manager = this
                if (loader.connection.isConnected()) {
                    val manager = loader.connection.manager
                    // If the connection reports connected but holds no manager, the !! throws
                    // NullPointerException, which this catch turns into a 10101 response like any
                    // other failure.
                    try {
                        request.headers.putLong("track:start_load", SystemClock.elapsedRealtime())
                        request.body.putInt("track:load_sys_mem", DeviceUtil.getMemAvailable())
                        request.body.putInt("track:load_app_mem", DeviceUtil.getTotalPss())
                        manager!!.loadAsync(request, LoadCallback(request, node, 0))
                    } catch (e: Throwable) {
                        request.headers.putLong("track:end_load", SystemClock.elapsedRealtime())
                        TextHelper.logSdkError("loadAsync exception: ", e.message, loader.tag)
                        node.onResponse(AIResponse.CREATOR.create(request, 10101))
                    }
                } else {
                    // not connected yet: load once the service is bound
                    val bindCallback = BindCallback(request, loader, node)
                    // The BindCallback is registered in pendingRequests under requestId as well as
                    // passed to connection.init.
                    loader.pendingRequests.put(request.requestId, bindCallback)
                    request.headers.putLong("track:start_bind", SystemClock.elapsedRealtime())
                    loader.connection.init(context, bindCallback)
                }
            } else {
                SdkLog.i(TAG, "loadAsyncByRemote $api has async task, add to tmp cache")
            }
        }
    }

    /**
     * Returns (null, 10401) when the details name no service. Otherwise it reuses the loader for
     * that service id. If two threads create a loader at once, putIfAbsent keeps the first one
     * stored, both callers get it, and the other instance is discarded.
     */
    internal fun acquireLoader(request: AIRequest, details: AIDetail): Pair<RemoteAbilityLoader?, Int> {
        val serviceInfo = details.service

        return if (serviceInfo == null) {
            SdkLog.w(TAG, "acquireLoader $request service is null!")
            Pair<RemoteAbilityLoader?, Int>(null, 10401)
        } else {
            val loader = loaders[serviceInfo.id] ?: run {
                val newLoader = RemoteAbilityLoader(serviceInfo)
                SdkLog.i(TAG, "acquireLoader $request create new loader $newLoader")
                loaders.putIfAbsent(serviceInfo.id, newLoader) ?: newLoader
            }
            Pair<RemoteAbilityLoader?, Int>(loader, 0)
        }
    }

    /**
     * A cached entry survives only if it is local or its loader is connected, and isBinderAlive2
     * succeeds; otherwise it is removed and 10507 is returned. For a live proxy, the response code
     * is whatever proxy.unbind returns, or 10506 if anything in the locked section throws. The
     * lock is released in finally either way.
     */
    fun unbind(
        request: AIRequest,
        name: String
    ): AIResponse {
        // drop the cached ability when its service is disconnected or its binder is dead
        var aliveCache = serviceAbilities[name]
        val connected = aliveCache != null && (aliveCache.service.isLocal() ||
            loaders[aliveCache.service.id]?.connection?.isConnected() == true)
        if (aliveCache == null || !connected || !aliveCache.isBinderAlive2()) {
            SdkLog.i(
                TAG,
                "getBinderAliveCache $name is dead, remove $aliveCache from cache",
            )
            serviceAbilities.remove(name)
            aliveCache = null
        }
        val proxy = aliveCache?.ability
        val context = context
        if (proxy == null) {
            return AIResponse.CREATOR.create(context, request).apply {
                code = 10507
            }
        } else {
            val requestSync = proxy.api()!!
            val lock = taskQueue.getOrCreateEntry(requestSync)
            val disableSync = try {
                lock.lock()
                val unbind = proxy.unbind(
                    request.headers.clientId, request
                )
                val session = proxy.hasSession()
                // Once the proxy reports no remaining session, the cache entry is dropped, and an
                // internal proxy is also destroyed by name in the local loader, so the next
                // request must load it again.
                if (!session) {
                    SdkLog.i(TAG, "unbindSync $requestSync $name remove by session empty");
                    serviceAbilities.remove(name);
                    if (proxy.isInternal()) {
                        val abilityLoader = localLoader.value;
                        abilityLoader?.let {
                            val abilityName = proxy.name();
                            abilityLoader.destroySync(abilityName);
                        };
                    }
                }
                AIResponse.CREATOR.create(context, request).apply {
                    this.code = unbind;
                }
            } catch (e: Throwable) {
                SdkLog.w(TAG, "unbindSync $requestSync $name err. ${e.message}");
                AIResponse.CREATOR.create(context, request).apply {
                    this.code = 10506;
                }
            } finally {
                lock.unlock();
            }
            return disableSync;
        }
    }

}
