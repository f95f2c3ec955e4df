/*
 * Drives the configuration update against a remote server: checkUpdate decides whether a request
 * should go out, an instance builds the signed POST with buildRequest, and the companion handlers
 * turn the outcome into a numeric result code. Every exit of handleFailure and handleResponse
 * reports that code through reportUpdateEvent, which stores an UpdateRecord and posts an analytics
 * event. Failures schedule retry job 1002, and checkUpdate schedules 1001 when offline. A
 * successful response stores configs and resources, cancels both retry jobs and schedules job
 * 1003.
 */
package app.stats

import android.app.job.JobScheduler
import android.content.Context
import app.ai.task.TaskRunnable2
import app.telemetry.ConfigUpdateEvent
import app.context.AppUtil
import app.context.CallerInfo
import app.ai.format.TextHelper
import app.resource.RemoteResource
import app.util.AppUtils
import app.util.SystemUtils
import app.download.AtomicFutureHelper
import com.xiaomi.aiservice.configuration.AIConfigManager
import com.xiaomi.aiservice.configuration.record.UpdateRecord
import com.xiaomi.taiyi.sdk.base.data.AIConfig
import device.info.DeviceInfo
import ai.runtime.AiEnvironment
import ai.runtime.Logger
import ai.runtime.ThreadPools
import signing.RequestSigner
import java.net.ConnectException
import java.net.ProtocolException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.security.cert.CertPathValidatorException
import javax.net.ssl.SSLHandshakeException
import okhttp3.Headers
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject
import java.util.ArrayList
import kotlin.random.Random
import miuix.core.util.SystemProperties

class ConfigUpdater {
    companion object {
        private const val LOG_TAG = "ConfigUpdater"

        /**
         * Created once on first access. Kotlin's default lazy is synchronized, so concurrent first
         * callers share one instance, which getDefaultInstance returns.
         */
        @JvmField
        val defaultInstance = lazy { ConfigUpdater() }

        /**
         * Check whether updating is needed.
         */
        fun checkUpdate(context: Context, callerInfo: CallerInfo): Int {
            // Returns 0 only when a request should be sent. The checks run in order, so an
            // up-to-date caller gets 10723 even when offline. The agreement check is reached only
            // when an update is due or the saved and current records differ.
            val configManager = AIConfigManager.shared.get(context)
            // Nothing to do when no update is due and the saved record matches the current one
            if (!UpdateRecord.shouldUpdate(callerInfo.packageName) &&
                configManager.savedRecord.value == configManager.currentRecord.value
            ) {
                return 10723
            }

            if (!AtomicFutureHelper.checkCtaAgreed()) {
                return 10900
            }

            if (!SystemUtils.isNetworkAvailable(context)) {
                // Only the offline case schedules a job here, id 1001, which a later successful
                // response cancels. Read as milliseconds, the two values are 10 and 30 minutes.
                AppUtils.scheduleUpdateJob(1001, 600000L, 1800000L, context)
                return 11100
            }
            return 0
        }

        /**
         * Map a request failure to a result code and schedule a retry.
         */
        fun handleFailure(
            context: Context,
            callerInfo: CallerInfo,
            e: Throwable,
            elapsedTime: Long,
            scene: String
        ): Int {
            Logger.error(LOG_TAG, "onFail failed: " + e.message)
            val returnCode: Int
            // Network state is checked first, so any exception raised while offline maps to 11100.
            // The type checks then run in order and the first match wins; message text is
            // consulted only when none of the listed types match.
            if (!SystemUtils.isNetworkAvailable(context)) {
                returnCode = 11100
            } else if (e is CertPathValidatorException) {
                returnCode = 11108
            } else if (e is ConnectException) {
                returnCode = 11102
            } else if (e is SocketTimeoutException) {
                returnCode = 11104
            } else if (e is UnknownHostException) {
                returnCode = 11105
            } else if (e is SSLHandshakeException) {
                returnCode = 11106
            } else if (e is ProtocolException) {
                returnCode = 11107
            } else {
                // Message matching is a null-skipping substring test. For example, a plain
                // IOException whose message contains "unexpected end of stream" yields 11109,
                // while one with no message falls through to 11111.
                val message = e.message
                if (message != null && message.contains("No address associated with hostname")) {
                    returnCode = 11110
                } else {
                    val otherMessage = e.message
                    if (otherMessage != null && otherMessage.contains("unexpected end of stream")) {
                        returnCode = 11109
                    } else {
                        returnCode = 11111
                    }
                }
            }
            // Every failure is reported and schedules job 1002 with the same values the response
            // error paths use, 30 and 60 minutes if taken as milliseconds.
            reportUpdateEvent(callerInfo, returnCode, scene, elapsedTime)
            AppUtils.scheduleUpdateJob(1002, 1800000L, 3600000L, context)
            return returnCode
        }

        /**
         * Handle server response.
         */
        fun handleResponse(
            context: Context,
            callerInfo: CallerInfo,
            response: Response,
            elapsedTime: Long,
            scene: String
        ): Int {
            var returnCode: Int
            Logger.debug(LOG_TAG, "onResponse code " + response.code)
            val body = response.body

            // OkHttp's body can be read only once, so it is read into a string here and every
            // later check uses bodyStr.
            var bodyStr: String? = null
            if (body != null) {
                bodyStr = body.string()
            }

            // A non-200 status or a missing or empty body becomes the HTTP code plus 10000000. For
            // example, 404 gives 10000404, and a 200 with an empty body gives 10000200.
            if (response.code != 200 || bodyStr == null || bodyStr.isEmpty()) {
                returnCode = response.code + 10000000
                reportUpdateEvent(callerInfo, returnCode, scene, elapsedTime)
                AppUtils.scheduleUpdateJob(1002, 1800000L, 3600000L, context)
                return returnCode
            }

            // Entries are collected first and stored only after the whole body parses, so a parse
            // error part-way through stores nothing.
            val configs: MutableList<AIConfig> = ArrayList()
            val resources: MutableList<RemoteResource> = ArrayList()
            try {
                val json = JSONObject(bodyStr)
                // optInt yields 0 when "code" is absent, so a body without a code but with a data
                // object is treated as success.
                val responseCode = json.optInt("code")
                Logger.debug(LOG_TAG, "onResponse body code " + responseCode + " msg " + json.optString("message"))
                val data = json.optJSONObject("data")
                // A nonzero server code, or code 0 without a data object, becomes the code plus
                // 20000000. For example, server code 3 gives 20000003, and a missing data object
                // gives 20000000.
                if (data != null && responseCode == 0) {
                    val configList = data.optJSONArray("configList")
                    if (configList != null) {
                        // getJSONObject throws for a non-object entry, which the catch below turns
                        // into 11113. Entries for which fromJson returns null are skipped without
                        // error.
                        for (i in 0 until configList.length()) {
                            val configObj = configList.getJSONObject(i)
                            val config = AIConfig.fromJson(configObj.toString())
                            if (config != null) {
                                configs.add(config)
                            }
                        }
                    }
                    val resourceList = data.optJSONArray("resourceList")
                    if (resourceList != null) {
                        for (i in 0 until resourceList.length()) {
                            val fileObj = resourceList.getJSONObject(i)
                            // A null from parseFileItem drops that resource entry; the remaining
                            // entries are still collected.
                            val remoteResource = AppUtil.parseFileItem(fileObj)
                            if (remoteResource != null) {
                                resources.add(remoteResource)
                            }
                        }
                    }
                } else {
                    returnCode = responseCode + 20000000
                    reportUpdateEvent(callerInfo, returnCode, scene, elapsedTime)
                    AppUtils.scheduleUpdateJob(1002, 1800000L, 3600000L, context)
                    return returnCode
                }
            } catch (th: Throwable) {
                // Any Throwable during parsing, including malformed JSON, maps to 11113 and gets
                // the same report and retry scheduling as the other error paths.
                returnCode = 11113
                TextHelper.logToAiLog("onResponse parse json error. ", th.message, LOG_TAG)
                reportUpdateEvent(callerInfo, returnCode, scene, elapsedTime)
                AppUtils.scheduleUpdateJob(1002, 1800000L, 3600000L, context)
                return returnCode
            }

            // Save updated configuration and resources
            Logger.debug(LOG_TAG, "onUpdateSuccess config " + configs.size + " resource " + resources.size)
            val configManager = AIConfigManager.shared.get(context)
            // Configs are stored before resources. These calls run outside the try, so an
            // exception from either store propagates to the caller instead of producing a result
            // code.
            for (config in configs) {
                Logger.info("AIConfigurations", "addAIConfig " + config + ". false")
                configManager.configStore.value.addConfig(config, true, 0)
            }
            for (resource in resources) {
                Logger.warn("AIConfigurations", "addRemoteResource " + resource + ". false")
                configManager.remoteStore.value.addResource(resource, true)
            }

            // Both retry job ids are cancelled once storing succeeds. runCatching stops a missing
            // JobScheduler (the !! throws) or a cancel error from failing the update; such an
            // error is only logged.
            val cancelResult = runCatching {
                Logger.debug("JobUtil", "cancelUpdateRetryJob")
                val jobScheduler = context.getSystemService(JobScheduler::class.java)
                jobScheduler!!.cancel(1001)
                jobScheduler.cancel(1002)
            }
            val cancelError = cancelResult.exceptionOrNull()
            if (cancelError != null) {
                TextHelper.logToAiLog("cancelUpdateRetryJob err. ", cancelError.message, "JobUtil")
            }
            // nextInt(18, 30) picks 18 to 29 inclusive, so job 1003 gets 64,800,000 to
            // 104,400,000, that is 18 to 29 hours if read as milliseconds. The success report with
            // code 0 comes last.
            AppUtils.scheduleUpdateJob(1003, Random.nextInt(18, 30) * 3600000L, 0L, context)
            reportUpdateEvent(callerInfo, 0, scene, elapsedTime)
            return 0
        }

        /**
         * Report update event to analytics.
         */
        fun reportUpdateEvent(callerInfo: CallerInfo, code: Int, scene: String, cost: Long) {
            // The record keeps the code, caller identity, scene and cost. modifyTime is not set
            // here, so the event carries whatever value the record holds for it.
            val record = UpdateRecord()
            record.code = code
            record.packageName = callerInfo.packageName
            record.versionName = callerInfo.versionName
            record.versionCode = callerInfo.versionCode
            record.scene = scene
            record.cost = cost
            UpdateRecord.set(record)

            // The fields set to empty strings here are overwritten below: scene from the record,
            // networkType from the current network and sdkVersion from the region.
            val event = ConfigUpdateEvent("ai_config_update")
            event.scene = ""
            event.networkType = ""
            event.sdkVersion = ""
            event.packageName = callerInfo.packageName
            event.callerName = callerInfo.processName
            event.versionName = callerInfo.versionName
            event.versionCode = callerInfo.versionCode
            event.fingerprint = callerInfo.sdkName
            event.uid = callerInfo.sdkCode
            event.code = record.code
            event.scene = record.scene
            event.modifyTime = record.modifyTime
            event.cost = record.cost
            event.networkType = SystemUtils.getNetworkType(AppUtils.getApp())
            event.sdkVersion = AiEnvironment.getRegion()
            // The event is posted to the main thread inside a TaskRunnable2, so sending happens
            // later on the main thread, not inside this call.
            ThreadPools.getMainHandler().post(TaskRunnable2(22, event))
        }

        fun getDefaultInstance(): ConfigUpdater {
            return defaultInstance.value
        }
    }

    /**
     * Created on first access and then reused for every later access on this instance.
     */
    val client: Lazy<OkHttpClient> = lazy { OkHttpClient() }

    // The setting persist.taiyi.update.url points the updater at another config server (runs and
    // tests use one on this machine); unset, the given server is used. Read on each request.
    val baseUrl: String get() = SystemProperties.get("persist.taiyi.update.url", "").ifEmpty { "https://configsvc.example" }

    init {
        // The flag is read, but the base URL is the same either way
        DeviceInfo.secondaryFlag.value
    }

    /**
     * Build update HTTP request.
     */
    fun buildRequest(callerInfo: CallerInfo): Request {
        val builder = Request.Builder()

        // URL with timestamp and sign query parameters
        val urlStr = TextHelper.appendTwoAndGet(StringBuilder(), this.baseUrl, "/api/backend/deploy/list")
        // toHttpUrl throws IllegalArgumentException when baseUrl plus the path is not a valid http
        // or https URL, for example when the override property holds a bare host name.
        val httpUrlBuilder = urlStr.toHttpUrl().newBuilder()
        val deviceInfoMap = DeviceInfo.deviceInfoMap()
        // The timestamp goes into the map before signing, so sign covers it along with every
        // device field. sign itself is added after the loop and is not part of the signed map.
        deviceInfoMap["timestamp"] = System.currentTimeMillis()
        for ((key, value) in deviceInfoMap) {
            httpUrlBuilder.addQueryParameter(key, value.toString())
        }
        httpUrlBuilder.addQueryParameter("sign", RequestSigner.sign(deviceInfoMap))
        builder.url(httpUrlBuilder.build())

        // Headers
        val headerMap: MutableMap<String, Any> = mutableMapOf(
            "model" to AiEnvironment.getModel(),
            "region" to AiEnvironment.getRegion(),
            "hyper_os" to AiEnvironment.getHyperOsVersion().toInt(),
            "android_os" to AiEnvironment.getSdkVersion(),
            "ota_version" to AiEnvironment.getOtaVersion(),
            "package_name" to AiEnvironment.getBasePath(),
            "version_code" to AiEnvironment.getDurationLimit(),
            "version_name" to AiEnvironment.getRegionCode(),
            "caller_package_name" to callerInfo.packageName,
            "caller_version_code" to callerInfo.versionCode,
            "caller_version_name" to callerInfo.versionName,
            "timestamp" to System.currentTimeMillis().toString()
        )
        // Headers get their own timestamp, read a moment after the query one, so the two can
        // differ; the header sign is computed over headerMap including it. Headers.Builder.add
        // throws IllegalArgumentException for characters OkHttp does not allow in header values.
        val headersBuilder = Headers.Builder()
        for ((key, value) in headerMap) {
            headersBuilder.add(key, value.toString())
        }
        headersBuilder.add("sign", RequestSigner.sign(headerMap))
        builder.headers(headersBuilder.build())

        // Body with device info conditions
        val contentJson = JSONObject()
        // The body reads the device map again rather than reusing the query map, and puts each
        // pair under a "conditions" object. The log lists one key:value pair per line.
        val deviceInfoMap2 = DeviceInfo.deviceInfoMap()
        val logBuilder = StringBuilder()
        for ((key, value) in deviceInfoMap2) {
            contentJson.put(key, value)
            logBuilder.append(key).append(":").append(value).append("\n")
        }
        Logger.debug(LOG_TAG, "buildBody conditions\n" + logBuilder)

        val bodyJson = JSONObject()
        bodyJson.put("conditions", contentJson)
        val bodyStr = bodyJson.toString()
        val mediaType: MediaType? = "application/json".toMediaTypeOrNull()
        val body = bodyStr.toRequestBody(mediaType)
        // post sets the method to POST with the JSON body; the returned Request is only built
        // here, not sent.
        builder.post(body)

        return builder.build()
    }
}
