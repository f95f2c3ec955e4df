/*
 * Content provider whose only working entry point is call(): it reloads configuration caches,
 * applies a privacy switch from callers that pass isTrustedCaller, and routes requests that
 * AuthManager accepts by their sub_method to config and detail lookups, privacy state, uninstall
 * jobs and feature flags. Most replies are a Bundle holding an AIResponse under "response", with
 * the outcome written to its code field. The "miai" method returns an empty Bundle instead, and
 * null is returned when extras are missing or the caller fails isTrustedCaller. The lazy
 * configManager serves the lookup branches, while uninstallAsync fetches AIConfigManager.shared
 * again for the same context.
 */
package com.xiaomi.aiservice.core

import android.content.ContentProvider
import android.content.ContentValues
import android.content.pm.ApplicationInfo
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.os.DeadObjectException
import android.os.SystemClock
import ai.runtime.AiEnvironment
import ai.runtime.CtaPreferences
import ai.runtime.Logger
import ai.runtime.ThreadPools
import ai.connect.TaskRunnable
import install.ResourceInstaller
import install.UninstallWorker
import app.ai.loader.ServiceConfigPair
import app.ai.loader.ServiceConnector
import app.cache.Statistics
import app.context.CallerInfo
import app.download.AtomicFutureHelper
import auth.AuthManager
import com.xiaomi.aiservice.configuration.AIConfigManager
import com.xiaomi.aiservice.download.DownloadManager
import com.xiaomi.taiyi.sdk.base.utils.SdkLog
import com.xiaomi.taiyi.sdk.common.AIVersion
import com.xiaomi.taiyi.sdk.download.DownloadManagerProxy
import com.xiaomi.taiyi.sdk.download.DownloadService
import com.xiaomi.taiyi.sdk.download.IDownloadManager
import com.xiaomi.taiyi.sdk.transfer.data.AIRequest
import com.xiaomi.taiyi.sdk.transfer.data.AIResponse
import app.util.SystemUtils
import engine.UninstallCallback
import app.stats.EventNames
import translate.TranslateAuthStore
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

/**
 * query, insert, update, delete and getType are fixed stubs returning null or 0, so all behaviour
 * sits in call and its sub_method branches.
 */
class AICoreProvider : ContentProvider() {

    companion object {
        @JvmField
        val ALLOWED_PACKAGES = mutableSetOf("com.xiaomi.aiservice", "com.xiaomi.aicr")
    }

    private val configManager by lazy {
        // Resolved once on first use; context!! throws if this is read before the provider is
        // attached to a context.
        AIConfigManager.shared[context!!]
    }

    /**
     * Caller check used only by the "miai" method: a null callingPackage fails, an
     * ALLOWED_PACKAGES entry passes, and any other package passes only if it carries FLAG_SYSTEM.
     * Lookup errors such as an unknown package are caught by runCatching and count as false.
     */
    private fun isTrustedCaller(): Boolean {
        val pkg = callingPackage ?: return false
        if (ALLOWED_PACKAGES.contains(pkg)) return true
        return runCatching {
            val flags = requireContext().packageManager.getApplicationInfo(pkg, 0).flags
            (flags and ApplicationInfo.FLAG_SYSTEM) != 0
        }.getOrDefault(false)
    }


    /**
     * The provider exposes no rows, so any query through the ContentResolver receives a null
     * cursor.
     */
    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?
    ): Cursor? = null

    /**
     * No setup happens at creation; the config manager and other singletons are built on first use
     * inside call.
     */
    override fun onCreate() = true

    override fun getType(uri: Uri): String? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    /**
     * Reports zero rows affected for every delete.
     */
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0

    override fun update(
        uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?
    ) = 0

    override
    /**
     * Methods "onConfigChanged", "miai" and any unknown name return from inside the when. Only
     * "call" and "query" fall through to the request dispatch below it.
     */
    fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        // Set before any getParcelable, so the AIRequest inside extras is unparceled with this
        // app's class loader rather than the default one, which may not find the class.
        extras?.classLoader = AICoreProvider::class.java.classLoader
        // Shared reply container for every branch that answers with an AIResponse, including the
        // early returns in uninstallAsync.
        val resultBundle = Bundle()
        // requireContext throws IllegalStateException if the provider has no context yet.
        val context = requireContext()
        when (method) {
            "onConfigChanged" -> {
                // Reload every configuration cache
                val remoteCache = configManager.remoteStore.value
                Logger.info("RemoteResourceCache", "refresh")
                // Each of the three caches has allLoaded cleared before its loadAll, in a fixed
                // order: remote store, local resources, then config store.
                remoteCache.allLoaded = false
                remoteCache.loadAll()
                val localCache = configManager.localResources.value
                Logger.info("LocalResourceCache", "refresh")
                localCache.allLoaded = false
                localCache.loadAll()
                val configCache = configManager.configStore.value
                Logger.info("AIConfigCache", "refresh")
                configCache.allLoaded = false
                configCache.loadAll()
                // The reply echoes the caller's AIRequest when one is sent under "request".
                // Otherwise it is created from the context alone.
                val response = extras?.getParcelable("request", AIRequest::class.java)?.run {
                    AIResponse.CREATOR.create(requireContext(), this)
                } ?: AIResponse.CREATOR.create(requireContext())
                resultBundle.putParcelable("response", response)
                return resultBundle
            }

            "call", "query" -> {
                // handled after this when
            }

            "miai" -> {
                // A call without extras is rejected before the package check runs. Both failures
                // give the caller a null Bundle.
                if (extras == null) return null
                if (!isTrustedCaller()) return null
                Logger.info("AICoreProvider", "callByMIAI $extras")

                // Returned empty whichever sub_method is handled, so the caller receives no status
                // from this branch.
                val result = Bundle()
                val subMethod = extras.getString("sub_method")
                // Only "set_cta_status" is handled. Any other or missing sub_method falls through
                // and returns the empty result.
                when (subMethod) {
                    "set_cta_status" -> {
                        // A missing "status" key defaults to false, which takes the rejection path
                        // and cancels downloads for every scene.
                        val status = extras.getBoolean("status", false)
                        CtaPreferences.setCtaSwitch(status)
                        val downloadManager = DownloadManager.holder[requireContext()]
                        if (status) {
                            // Agreement triggers an update request tagged with the reason
                            // "privacy_agreed". Rejection walks EventNames.eventNames and cancels
                            // each scene.
                            DownloadManager.requestUpdate(downloadManager, "privacy_agreed")
                        } else {
                            Logger.info("DownloadManager", "checkCancelSilenceDownload for privacy_reject")
                            for (scene in EventNames.eventNames) {
                                // The service and its binder are fetched again on every iteration,
                                // so a connection that appears or drops between scenes changes
                                // which cancel path the later scenes take.
                                val downloadService = downloadManager.downloadService.value as DownloadService
                                val downloadContext = downloadManager.context
                                SdkLog.i("AIDownload", "cancel $scene")
                                val binder = (downloadService.lazyExecutor.value as ServiceConnector).binder
                                // Use the local interface if present, otherwise wrap the binder in a proxy
                                val manager: IDownloadManager? = if (binder == null) {
                                    null
                                } else {
                                    // By standard Binder behaviour queryLocalInterface returns the
                                    // object itself when the binder lives in this process, so
                                    // cancel runs directly. A remote binder is wrapped in
                                    // DownloadManagerProxy instead.
                                    val local = binder.queryLocalInterface(
                                        "com.xiaomi.taiyi.sdk.download.IDownloadManager"
                                    )
                                    if (local is IDownloadManager) {
                                        local
                                    } else {
                                        val proxy = DownloadManagerProxy()
                                        proxy.remote = binder
                                        proxy
                                    }
                                }
                                if (manager != null) {
                                    // A failure for one scene is only logged, and the loop moves
                                    // on to the next scene.
                                    runCatching {
                                        manager.cancel(AIRequest.CREATOR.createDownloadRequest(downloadContext), scene)
                                    }.onFailure {
                                        SdkLog.w("AIDownload", "cancel error $it")
                                    }
                                } else {
                                    // No bound service: cancel through the download provider
                                    val cancelRequest = AIRequest.CREATOR.createDownloadRequest(downloadContext)
                                    cancelRequest.headers.putString("ai_scene", scene)
                                    val uri = Uri.parse("content://com.xiaomi.aiservice.authority.download/call")
                                    val authority = uri.authority
                                    val cancelResponse = AIResponse.CREATOR.create(downloadContext, cancelRequest)
                                    // Each failing stage stores its own code on cancelResponse:
                                    // 10204 for an empty authority, 10100 when
                                    // AIVersion.isServiceSupport is false, then the acquisition
                                    // and call codes below.
                                    if (authority.isNullOrEmpty()) {
                                        SdkLog.e("AIDownload", "call $uri -> $authority invalid!")
                                        cancelResponse.code = 10204
                                    } else if (!AIVersion.isServiceSupport(downloadContext)) {
                                        SdkLog.e("AIDownload", "call service not support!")
                                        cancelResponse.code = 10100
                                    } else {
                                        val (client, clientCode) = try {
                                            // An unstable client is used, so by the platform's
                                            // contract the death of the provider's process does
                                            // not take this process down with it.
                                            val acquired = downloadContext.contentResolver
                                                .acquireUnstableContentProviderClient(uri)
                                            // Acquisition yields a client and a code: a null
                                            // client gives 10202, DeadObjectException 10201, any
                                            // other RuntimeException 10200, and anything else
                                            // 10203. The Throwable catch comes last so the
                                            // specific handlers match first.
                                            Pair(acquired, if (acquired == null) 10202 else 0)
                                        } catch (e: DeadObjectException) {
                                            SdkLog.e("AIDownload", "call DeadObjectException. " + e.message)
                                            Pair(null, 10201)
                                        } catch (e: RuntimeException) {
                                            SdkLog.e("AIDownload", "call RuntimeException. " + e.message)
                                            Pair(null, 10200)
                                        } catch (e: Throwable) {
                                            SdkLog.e("AIDownload", "call Throwable. " + e.message)
                                            Pair(null, 10203)
                                        }
                                        if (client == null) {
                                            cancelResponse.code = clientCode
                                        } else {
                                            val cancelExtras = Bundle()
                                            cancelExtras.putParcelable("request", cancelRequest)
                                            try {
                                                // Calls method "cancel" with an empty arg and the
                                                // request under "request". A null reply gives 10205,
                                                // and a reply without a "response" parcelable gives
                                                // 10206.
                                                val cancelResult = client.call(authority, "cancel", "", cancelExtras)
                                                if (cancelResult == null) {
                                                    cancelResponse.code = 10205
                                                } else {
                                                    // The reply's class loader is set before
                                                    // getParcelable so AIResponse can be unparceled.
                                                    cancelResult.classLoader =
                                                        DownloadService::class.java.classLoader
                                                    if (cancelResult.getParcelable(
                                                            "response",
                                                            AIResponse::class.java
                                                        ) == null
                                                    ) {
                                                        cancelResponse.code = 10206
                                                    }
                                                }
                                            } catch (e: DeadObjectException) {
                                                // A failure during the call itself gives 10207 for a
                                                // dead binder and 10208 for any other Throwable.
                                                SdkLog.e("AIDownload", "query Dead. " + e.message)
                                                cancelResponse.code = 10207
                                            } catch (e: Throwable) {
                                                SdkLog.e("AIDownload", "query Error. " + e.message)
                                                cancelResponse.code = 10208
                                            } finally {
                                                // The client is closed in every outcome, and
                                                // runCatching stops a close failure from escaping
                                                // call.
                                                runCatching { client.close() }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                return result
            }

            else -> {
                val callResponse: AIResponse
                // Unknown method names still answer with a Bundle: the caller's request if it was
                // sent, or a provider request otherwise, with code 10209.
                val request =
                    extras?.getParcelable("request", AIRequest::class.java) ?: AIRequest.CREATOR.createProviderRequest(
                        context
                    )
                callResponse = AIResponse.CREATOR.create(context, request)
                callResponse.code = 10209
                resultBundle.putParcelable("response", callResponse)
                return resultBundle
            }
        }
        // Only "call" and "query" reach here. Missing extras return null, while a Bundle without a
        // "request" gets a generic provider response with code 10211.
        if (extras == null) return null
        val request = extras.getParcelable("request", AIRequest::class.java)

        var callResponse: AIResponse
        if (request == null) {
            callResponse = AIResponse.CREATOR.create(context, AIRequest.CREATOR.createProviderRequest(context))
            callResponse.code = 10211
        } else {

            // Every sub_method below is gated by AuthManager.authorize. On rejection the response
            // is built from a generic provider request rather than the caller's, with code 10109.
            val authorized = AuthManager.authorize(request)
            if (!authorized) {
                Logger.error("AICoreProvider", "call $request failed, not authorized!")
                callResponse = AIResponse.CREATOR.create(context, AIRequest.CREATOR.createProviderRequest(context))
                callResponse.code = 10109
            } else {
                val subMethod = extras.getString("sub_method")
                Logger.debug("AICoreProvider", "call $method:$subMethod")
                val preQuery = request.headers.getString("query_scene", "")
                // Runs only when the "query_scene" header equals this literal and the request's
                // header package equals the literal package string here, which also appears in
                // ALLOWED_PACKAGES. The TaskRunnable is queued on ThreadPools.executor, and the
                // sub_method dispatch continues without waiting for it.
                if (!preQuery.isNullOrEmpty() && preQuery == "aicr_model_manage_support"
                    && request.headers.packageName == "com.xiaomi.aicr"
                ) {
                    val downloadManager = DownloadManager.holder[requireContext()]
                    val headers = request.headers
                    val callerInfo = CallerInfo(
                        headers.sdkCode, headers.appVersionCode, headers.packageName,
                        headers.processName, headers.appVersionName, headers.sdkName
                    )
                    ThreadPools.executor.execute(
                        TaskRunnable(
                            downloadManager,
                            callerInfo, preQuery, 5
                        )
                    )
                }
                // Every branch builds callResponse from the caller's request, so header data from
                // the request is carried into the reply.
                when (subMethod) {
                    "getAIConfig" -> {
                        callResponse = AIResponse.CREATOR.create(request)
                        // Looked up by the request's api and ability name. A null config copies
                        // the third element as the error code, and a found config returns its
                        // jsonSource under "ai_config_json".
                        val configPair = configManager.getAIConfig(request.api, request.headers.abilityName)
                        val config = configPair.first
                        val errorCode = configPair.third
                        if (config == null) {
                            callResponse.code = errorCode
                        } else {
                            callResponse.body.putString("ai_config_json", config.jsonSource)
                        }
                    }

                    "getAIConfigs" -> {
                        callResponse = AIResponse.CREATOR.create(request)
                        // A null or empty "ai_api_array" gives 10400. Each api is then looked up
                        // with no ability name.
                        val apis = request.body.getStringArray("ai_api_array", null)
                        Logger.debug("AICoreProvider", "getAIConfigs $apis")
                        if (apis == null || apis.isEmpty()) {
                            callResponse.code = 10400
                        } else {
                            val jsonSourceList = ArrayList<String>()
                            val statics = Statistics()
                            for (api in apis) {
                                val configPair = configManager.getAIConfig(api, null)
                                val config = configPair.first
                                // The code of every api is passed to statics, including those with
                                // no config, but only found configs are listed. For example, with
                                // apis [a, b, c] and b missing, the list holds two JSON strings
                                // whose positions no longer match the input, and statics has still
                                // seen all three codes.
                                statics.updateCode(configPair.third)
                                if (config != null) {
                                    jsonSourceList.add(config.jsonSource)
                                }
                            }

                            callResponse.body.putStringArrayList("ai_config_json_list", jsonSourceList)
                            callResponse.code = statics.code
                        }
                    }

                    "getAIVariantConfigs" -> {
                        callResponse = AIResponse.CREATOR.create(request)
                        val api = request.api
                        Logger.debug("AICoreProvider", "getAIVariantConfigs $api")
                        // An empty request.api gives 10400. Otherwise every config registered for
                        // that api is returned.
                        if (api.isEmpty()) {
                            callResponse.code = 10400
                        } else {
                            val jsonSourceList = ArrayList<String>()
                            val statics = Statistics()
                            val configList = configManager.findConfigsByApi(api)
                            for (config in configList) {
                                // The lookup by config name serves only to feed its code into
                                // statics. The jsonSource is appended whatever that code is, so
                                // the list has one entry per config from findConfigsByApi.
                                val errorCode = configManager.getAIConfig(api, config.name).third
                                statics.updateCode(errorCode)
                                jsonSourceList.add(config.jsonSource)
                            }
                            callResponse.body.putStringArrayList("ai_config_json_list", jsonSourceList)
                            callResponse.code = statics.code
                        }
                    }

                    "getAIDetail" -> {
                        callResponse = AIResponse.CREATOR.create(request)
                        // createAIDetail writes directly into callResponse.body. Only when its
                        // first element is null is the third element copied into the response
                        // code.
                        val detailPair = configManager.createAIDetail(
                            request.api, request, callResponse.body,
                            request.headers.abilityName
                        )

                        val code = detailPair.third
                        if (detailPair.first == null) {
                            callResponse.code = code
                        }
                    }

                    "getAIDetails" -> {
                        callResponse = AIResponse.CREATOR.create(request)
                        val apis = request.body.getStringArray("ai_api_array", null)
                        Logger.debug("AICoreProvider", "getAIDetails $apis")
                        if (apis == null || apis.isEmpty()) {
                            callResponse.code = 10400
                        } else {
                            // Each api gets its own AIResponse built from the same request, with
                            // abilityApi set so the caller can tell them apart. Only responses
                            // whose detail came back non-null are kept.
                            val responses = ArrayList<AIResponse>()
                            val statics = Statistics()
                            for (api in apis) {
                                val response = AIResponse.CREATOR.create(request)
                                response.headers.abilityApi = api
                                val detailPair = configManager.createAIDetail(
                                    api, request, response.body,
                                    null
                                )
                                // Here the second element of the result, not the third, is merged
                                // into statics. fillBody then writes the combined statistics into
                                // the outer body before its code is taken.
                                statics.merge(detailPair.second)
                                if (detailPair.first != null) {
                                    responses.add(response)
                                }
                            }

                            callResponse.body.putParcelableArray(
                                "response_array", responses.toTypedArray<AIResponse>()
                            )
                            statics.fillBody(callResponse.body)
                            callResponse.code = statics.code
                        }
                    }

                    "getAIVariantDetails" -> {
                        // Works like getAIDetails, but iterates the configs of one api and also
                        // stamps each response with that config's name as abilityName.
                        callResponse = AIResponse.CREATOR.create(request)
                        val api = request.api
                        Logger.debug("AICoreProvider", "getAIVariantDetails $api")
                        if (api.isEmpty()) {
                            callResponse.code = 10400
                        } else {
                            val responses = ArrayList<AIResponse>()
                            val statics = Statistics()
                            val configList = configManager.findConfigsByApi(api)
                            for (config in configList) {
                                val response = AIResponse.CREATOR.create(request)
                                response.headers.abilityApi = api
                                response.headers.abilityName = config.name
                                val detailPair = configManager.createAIDetail(
                                    api, request, response.body,
                                    config.name
                                )
                                statics.merge(detailPair.second)
                                if (detailPair.first != null) {
                                    responses.add(response)
                                }
                            }

                            callResponse.body.putParcelableArray(
                                "response_array", responses.toTypedArray<AIResponse>()
                            )
                            statics.fillBody(callResponse.body)
                            callResponse.code = statics.code
                        }
                    }

                    "getAIInfo" -> {
                        callResponse = AIResponse.CREATOR.create(request)
                        val configInfo =
                            configManager.getAIConfig(request.api, null)
                        val config = configInfo.first
                        val code = configInfo.third
                        val serviceConfigPair =
                            if (config == null) {
                                Pair<ServiceConfigPair?, Int>(null, code)
                            } else {
                                val service = configManager.findServiceInfo(request.api, config.name)
                                Pair<ServiceConfigPair?, Int>(
                                    ServiceConfigPair(config, service),
                                    0
                                )
                            }
                        val servicePair = serviceConfigPair.first
                        val error = serviceConfigPair.second
                        if (servicePair == null) {
                            callResponse.code = error
                        } else {
                            callResponse.body.putString(
                                "ai_config_json",
                                servicePair.getConfig().jsonSource
                            )
                            // The service info writes its own fields into the same body after
                            // "ai_config_json".
                            servicePair.getService().fill(callResponse.body)
                        }
                    }

                    "getPrivacyStatus" -> {
                        callResponse = AIResponse.CREATOR.create(request)
                        // Only a stored value of 1 reads as agreed. A missing key (default -1) or
                        // 0 reads as false, and the same boolean is written under both "status"
                        // and "privacyStatus".
                        val ctaState = CtaPreferences.getCommonPrefs().getInt("aiservice_cta_switch", -1) == 1
                        callResponse.body.putBoolean("status", ctaState)
                        callResponse.body.putBoolean("privacyStatus", ctaState)
                        callResponse.code = 0
                    }

                    "setPrivacyStatus" -> {
                        callResponse = AIResponse.CREATOR.create(request)
                        // A missing "privacyStatus" stores 0. The package checked against
                        // ALLOWED_PACKAGES comes from the request headers, and a package outside
                        // it gets 10213 with nothing written.
                        val ctaState = if (request.body.getBoolean("privacyStatus", false)) 1 else 0
                        val packageName: String = request.headers.packageName
                        if (!ALLOWED_PACKAGES.contains(packageName)) {
                            callResponse.code = 10213
                        } else {
                            val editor = CtaPreferences.getCommonPrefs().edit()
                            editor.putInt("aiservice_cta_switch", ctaState)
                            // Per SharedPreferences.apply, the in-memory value changes at once and
                            // the disk write happens in the background, so a following
                            // getPrivacyStatus already sees the new state.
                            editor.apply()
                            Logger.info(
                                "AICoreProvider",
                                "setPrivacyStatus " + (if (ctaState != 0) java.lang.Boolean.valueOf(
                                    true
                                ) else java.lang.Boolean.valueOf(
                                    false
                                ))
                            )
                            callResponse.body.putBoolean("privacyStatus", ctaState != 0)
                            callResponse.code = 0
                        }
                    }

                    "uninstallAsync" -> {
                        val apis = request.body.getStringArray("ai_api_array", null)
                        val packageName = request.headers.packageName
                        Logger.debug("AICoreProvider", "uninstallAsync $apis from $packageName")
                        callResponse = AIResponse.CREATOR.create(request)
                        // The package is checked first (11020), then the api array (10400).
                        // Neither failure invokes the callback, and the response falls through to
                        // the common return below.
                        if (!ALLOWED_PACKAGES.contains(packageName)) {
                            callResponse.code = 11020
                        } else if (apis == null || apis.isEmpty()) {
                            callResponse.code = 10400
                        } else {
                            val callback = request.body.getCallback()
                            val start = SystemClock.elapsedRealtime()
                            val context = requireContext()
                            val uninstallCallback = UninstallCallback(start, request, apis, callResponse, callback)
                            val lock = ResourceInstaller.lockPool
                            val configManager = AIConfigManager.shared[context]
                            val futureList = ArrayList<Future<Int>>()
                            // A plain config gets one UninstallWorker with flag 0. A filter config
                            // gets one worker with flag 1 per filter name that resolves to a
                            // config, and apis without any config add no work. All workers are
                            // submitted to the download pool before any result is awaited.
                            for (api in apis) {
                                val configInfo = configManager.getAIConfig(api, null)
                                val aiConfig = configInfo.first
                                if (aiConfig != null) {
                                    if (!aiConfig.isFilter()) {
                                        val worker = UninstallWorker(context, aiConfig, 0)
                                        futureList.add(ThreadPools.getDownloadPool().submit(worker))
                                    } else {
                                        val filters = aiConfig.filter
                                        for (name in filters) {
                                            val filterInfo = configManager.getAIConfig(name, null)
                                            val filterConfig = filterInfo.first
                                            if (filterConfig != null) {
                                                val worker = UninstallWorker(
                                                    context, filterConfig,
                                                    1
                                                )
                                                futureList.add(ThreadPools.getDownloadPool().submit(worker))
                                            }
                                        }
                                    }
                                }
                            }

                            for (future in futureList) {
                                // Futures are awaited in submission order, each for up to 30
                                // seconds. With three workers that each finish just under the
                                // limit, the call blocks for nearly 90 seconds before replying.
                                val errorCode = try {
                                    future.get(30L, TimeUnit.SECONDS)
                                } catch (ex: TimeoutException) {
                                    Logger.error(
                                        "ResourceInstaller",
                                        "uninstallSyncByConfig TimeoutException! " + ex.message
                                    )
                                    11021
                                } catch (ex: Throwable) {
                                    Logger.error(
                                        "ResourceInstaller",
                                        "uninstallSyncByConfig Throwable! " + ex.message
                                    )
                                    11010
                                }

                                // A timeout maps to 11021 and any other failure to 11010. The
                                // first non-zero or null result is passed to the callback and
                                // returned at once, and the futures after it are neither awaited
                                // nor cancelled.
                                if (errorCode != null && errorCode == 0) {
                                    continue
                                }

                                uninstallCallback.invoke(errorCode)
                                resultBundle.putParcelable("response", callResponse)
                                return resultBundle
                            }

                            // Reached when every worker returned 0, or when no worker was
                            // submitted because no api had a config. The callback then receives 0.
                            uninstallCallback.invoke(0)
                            resultBundle.putParcelable("response", callResponse)
                            return resultBundle
                        }
                    }

                    "isTSBSupport" -> {
                        callResponse = AIResponse.CREATOR.create(request)
                        // Only the "enabled" flag from AiEnvironment is added, and no code is set
                        // here.
                        callResponse.body.putBoolean("enabled", AiEnvironment.isAiEnabled())
                    }

                    "requestPrivacy" -> {
                        callResponse = AIResponse.CREATOR.create(request)
                        // If CTA is already agreed, the reply is 0 at once. Otherwise the
                        // common_request_cta provider call is made with this app's package under
                        // "bind_package".
                        if (AtomicFutureHelper.checkCtaAgreed()) {
                            callResponse.code = 0
                        } else {
                            val ctaContext = requireContext()
                            val ctaExtras = Bundle()
                            ctaExtras.putString("bind_package", ctaContext.packageName)
                            val ctaResult = SystemUtils.callProvider(ctaContext, "common_request_cta", ctaExtras)
                            // A null reply or a non-zero "Status" gives 10212. A reply with no
                            // "Status" key reads as 0 and counts as success.
                            if (ctaResult == null || ctaResult.getInt("Status", 0) != 0) {
                                callResponse.code = 10212
                            } else {
                                callResponse.code = 0
                            }
                        }
                    }

                    "get_translate_authenticate_state" -> {
                        callResponse = AIResponse.CREATOR.create(request)
                        // The flag defaults to false when it has never been stored.
                        callResponse.body.putBoolean(
                            "authenticate_state",
                            TranslateAuthStore.prefs.getBoolean("translate_authenticate", false)
                        )
                    }

                    else -> {
                        callResponse = AIResponse.CREATOR.create(request)
                        // An unrecognized or missing sub_method gets 10210 while still echoing the
                        // caller's request.
                        callResponse.code = 10210
                    }
                }

            }
        }

        // Common exit for every "call" or "query" branch that did not return early.
        resultBundle.putParcelable("response", callResponse)
        return resultBundle
    }
}
