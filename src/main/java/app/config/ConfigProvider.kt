/*
 * Gathers stateless helpers around event-tracking configuration: availability checks, upload
 * interval lookup, per-app config reads from the config database, and builders that turn raw JSON
 * into event objects. The JSON readers return a default and log when the object or key is missing.
 * The builders return their event even when parsing fails, leaving fields set after the failure
 * point empty. The rest are small utilities: a file SHA-256, a reflective emoji set lookup,
 * resource names, percentages, and scaling a view's margins or padding. The only shared state is
 * the three flags.
 */
package app.config

import android.content.Context
import android.os.Handler
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import ai.runtime.ThreadPools
import app.model.AdEvent
import app.model.AdMonitorRecord
import app.context.AppUtil
import app.ai.format.TextHelper
import app.event.EventDataBuilder
import app.log.DisableFlags
import app.log.OneTrackUtil
import app.security.AppIdProvider
import app.security.ConfigHolder
import app.ai.task.ResourceTask
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest
import java.util.Collections

object ConfigProvider {
    @Volatile var debugModeFlag = true
    /**
     * Written under the object's lock and volatile, so readers see the latest value.
     */
    @Volatile var uploadEnabledFlag = false
    var initializedFlag = false

    @Synchronized fun setEnabled(enabled: Boolean) { uploadEnabledFlag = enabled }

    /**
     * True only when both credential entries are non-empty and the provider is not flagged as
     * unprovisioned. Any exception gives false.
     */
    fun isAvailable(): Boolean {
        return try {
            val config = ConfigHolder.cachedConfig
            val appData = AppIdProvider.instance.getAppCredentials()
            val validConfig = !TextUtils.isEmpty(appData[0]) && !TextUtils.isEmpty(appData[1])
            val disabled = DisableFlags.isNotProvisioned("ConfigProvider")
            validConfig && !disabled
        } catch (e: Exception) {
            OneTrackUtil.logDebugWithThrowable("ConfigProvider", "ConfigProvider.available", e)
            false
        }
    }

    /**
     * Returns 0 when quick upload is on. Otherwise it reads the intervals table at batchSize + 1,
     * so batchSize 0 reads index 1. Any failure, such as an index out of range or a non-Int entry,
     * gives 60000.
     */
    @JvmStatic
    fun getUploadInterval(batchSize: Int): Int {
        if (OneTrackUtil.quickUploadEnabled) {
            OneTrackUtil.logDebug("ConfigProvider", "debug upload mode, send events immediately")
            return 0
        }
        val interval = try {
            UploadConfig.getInstance()
            UploadConfig.getUploadIntervals()[batchSize + 1] as Int
        } catch (e: Exception) {
            60000 // default interval
        }
        OneTrackUtil.logDebug("ConfigProvider", "getUploadInterval $interval")
        return interval
    }

    /**
     * True only when the app's config has an extraConfig whose nvc is 2. A missing config, a
     * missing key (read as 0) or any exception gives false.
     */
    fun isNewVersionConfigEnabled(appId: String?): Boolean {
        return try {
            val config = ConfigDbHolder.dbManager.findConfig(appId)
            config?.extraConfig?.optInt("nvc", 0) == 2
        } catch (e: Exception) {
            TextHelper.logExceptionMessage(e, StringBuilder("getNewVersionConfig error: "), "ConfigDbManager")
            false
        }
    }

    /**
     * type becomes appId and tag becomes source. If the JSON fails to parse, appId, eventName,
     * source and timestamp are already set, but content and level stay unset.
     */
    @JvmStatic
    fun createExceptionEvent(type: String?, tag: String?, configName: String?, json: String?): EventDataBuilder {
        val builder = EventDataBuilder()
        try {
            builder.appId = type
            builder.eventName = configName
            builder.source = tag
            builder.timestamp = System.currentTimeMillis()
            builder.content = JSONObject(json)
            builder.level = ConfigDbHolder.dbManager.getEventLevel(1, type, configName)
        } catch (e: Exception) {
            TextHelper.logAndroidError(e, StringBuilder("CustomEvent error:"), "CustomEvent")
        }
        return builder
    }

    /**
     * Returns the value for key if present; otherwise it logs a fallback naming param and returns
     * an empty string. Errors are logged and also give the empty string.
     */
    fun getEventString(jsonObject: JSONObject?, param: String, key: String?): String {
        try {
            if (jsonObject != null && jsonObject.has(key)) {
                return jsonObject.optString(key)
            }
            logConfigFallback("getEventString", param, key)
        } catch (e: Exception) {
            OneTrackUtil.logWarn("ConfigProvider", "getEventString error: ${e.message}")
        }
        return ""
    }

    /**
     * Reads the fixed disable_log key and defaults to false.
     */
    fun getEventBoolean(jsonObject: JSONObject?, param: String): Boolean {
        try {
            if (jsonObject != null && jsonObject.has("disable_log")) {
                return jsonObject.optBoolean("disable_log")
            }
            logConfigFallback("getEventBoolean", param, "disable_log")
        } catch (e: Exception) {
            OneTrackUtil.logWarn("ConfigProvider", "getEventBoolean error: ${e.message}")
        }
        return false
    }

    fun logConfigFallback(method: String, eventName: String, key: String?) {
        OneTrackUtil.logDebug("ConfigProvider", method + " config not available, use default value eventName:" + eventName + " key:" + key)
    }

    /**
     * Reads the fixed nc key and defaults to null.
     */
    fun getEventJSONArray(key: String, jsonObject: JSONObject?): JSONArray? {
        try {
            if (jsonObject != null && jsonObject.has("nc")) {
                return jsonObject.optJSONArray("nc")
            }
            logConfigFallback("getEventJSONArray", key, "nc")
        } catch (e: Exception) {
            OneTrackUtil.logWarn("ConfigProvider", "getEventJSONArray error: ${e.message}")
        }
        return null
    }

    /**
     * Builds an exception event with fixed appId, level 2 and this package as source. The common
     * header and error data are stored under two keys. A JSONException leaves content null, but
     * the event still gets a timestamp.
     */
    @JvmStatic
    fun createExceptionEvent(adContext: AdMonitorRecord?, code: Int, message: String?, exception: Exception?): EventDataBuilder {
        val event = EventDataBuilder()
        event.appId = "001"
        event.source = AppUtil.packageName
        event.level = 2
        event.eventName = "onetrack_exception"
        val content: JSONObject? = try {
            val header = event.createCommonData(adContext)
            val body = EventDataBuilder.createErrorData(adContext, code, message, exception)
            val result = JSONObject()
            result.put("H", header)
            result.put("B", body)
            result
        } catch (e: JSONException) {
            OneTrackUtil.logErrorWithThrowable("CaughtAdMExceptionEvent", "create caught exception event error", e)
            null
        }
        event.content = content
        event.timestamp = System.currentTimeMillis()
        return event
    }

    /**
     * Parses json, stores it as content, then looks up the level and applies the nested header. A
     * parse failure, or a missing header key, leaves content and level unset.
     */
    @JvmStatic
    fun createAdEvent(appId: String?, source: String?, eventName: String?, json: String?): AdEvent {
        val event = AdEvent()
        event.monitorInfo = null
        try {
            event.appId = appId
            event.eventName = eventName
            event.source = source
            event.timestamp = System.currentTimeMillis()
            val content = JSONObject(json)
            val header = content.getJSONObject("H")
            event.content = content
            event.level = ConfigDbHolder.dbManager.getEventLevel(0, appId, eventName)
            event.applyHeader(header)
            // the ad monitor block is not kept in the stored header
            if (header != null && header.has("ot_ad_monitor")) {
                header.remove("ot_ad_monitor")
                return event
            }
        } catch (e: Exception) {
            TextHelper.logAndroidError(e, StringBuilder("CustomEvent error:"), "OTAdEvent")
        }
        return event
    }

    /**
     * Any exception, including a failed lookup, gives false.
     */
    fun isDisableTrackForApp(appId: String?): Boolean {
        return try {
            ConfigDbHolder.dbManager.getConfigBoolean(appId, "disable_log")
        } catch (e: Exception) {
            TextHelper.logAndroidError(e, StringBuilder("isDisableTrackForApp error: "), "ConfigProvider")
            false
        }
    }

    /**
     * Builds a synthetic frame named after name, using the file and line of the exception's top
     * frame. The exception must have at least one stack frame, or this throws.
     */
    fun coroutineFrame(name: String, exception: Exception): StackTraceElement {
        val element = exception.stackTrace[0]
        return StackTraceElement("_COROUTINE.$name", "_", element.fileName, element.lineNumber)
    }

    /** Hex SHA-256 of the file's content, or an empty string if the file does not exist. */
    fun sha256(filePath: String): String {
        val file = File(filePath)
        if (!file.exists()) {
            return ""
        }
        val digest = MessageDigest.getInstance("SHA-256")
        val builder = StringBuilder()
        // Reads in 8 KB chunks so the file is never loaded whole, and use closes the stream even
        // if reading throws.
        FileInputStream(file).use { stream ->
            val buffer = ByteArray(8192)
            while (true) {
                val read = stream.read(buffer)
                if (read == -1) {
                    break
                }
                digest.update(buffer, 0, read)
            }
            for (b in digest.digest()) {
                // %02x on a Byte prints negative values unsigned, so each byte becomes exactly two
                // lowercase hex digits.
                builder.append(String.format("%02x", b))
            }
        }
        return builder.toString()
    }

    /**
     * Looks the method up by reflection. A missing method, a null result, any element that is not
     * an IntArray, or any Throwable gives an empty set.
     */
    fun getEmojiConsistencySet(): Set<*> {
        return try {
            val result = Class.forName("android.text.EmojiConsistency")
                .getMethod("getEmojiConsistencySet")
                .invoke(null) ?: return Collections.EMPTY_SET
            val set = result as Set<*>
            // only a set made entirely of code point arrays is usable
            for (item in set) {
                if (item !is IntArray) {
                    return Collections.EMPTY_SET
                }
            }
            set
        } catch (e: Throwable) {
            Collections.EMPTY_SET
        }
    }

    /**
     * An id of -1 gives UNKNOWN. A failed lookup falls back to TextHelper.appendInt applied to the
     * id and a question mark.
     */
    fun getResourceEntryName(context: Context, id: Int): String {
        return try {
            if (id != -1) {
                context.resources.getResourceEntryName(id)
            } else {
                "UNKNOWN"
            }
        } catch (e: Exception) {
            TextHelper.appendInt(id, "?")
        }
    }

    /**
     * True only for modes 1 through 4.
     */
    fun isPrimaryResult(mode: Int): Boolean {
        return mode == 1 || mode == 2 || mode == 3 || mode == 4
    }

    /**
     * True for exactly four fixed codes.
     */
    fun isSpecialErrorCode(code: Int): Boolean {
        return code == 10702 || code == 10701 || code == 11100 || code == 11107
    }

    /**
     * Truncates toward zero, so 1 of 3 gives 33. A zero or negative total gives 0, and value * 100
     * must fit in a Long.
     */
    fun getPercentage(value: Long, total: Long): Int {
        if (total > 0L) {
            return (value * 100 / total).toInt()
        }
        return 0
    }

    fun postToMainThread(context: Context) {
        (ThreadPools.mainHandler.value as Handler).post(ResourceTask(context, 0))
    }

    /**
     * Each margin is multiplied and truncated toward zero, and the params are set again so the
     * view lays out with them. Views without margin params are left unchanged.
     */
    fun scaleMargins(view: View, factor: Float) {
        val layoutParams = view.layoutParams
        if (layoutParams is ViewGroup.MarginLayoutParams) {
            layoutParams.leftMargin = (layoutParams.leftMargin * factor).toInt()
            layoutParams.topMargin = (layoutParams.topMargin * factor).toInt()
            layoutParams.rightMargin = (layoutParams.rightMargin * factor).toInt()
            layoutParams.bottomMargin = (layoutParams.bottomMargin * factor).toInt()
            view.layoutParams = layoutParams
        }
    }

    /**
     * Each padding side is multiplied by factor and truncated toward zero.
     */
    fun scalePadding(view: View, factor: Float) {
        view.setPadding(
            (view.paddingLeft * factor).toInt(), (view.paddingTop * factor).toInt(),
            (view.paddingRight * factor).toInt(), (view.paddingBottom * factor).toInt()
        )
    }

}
