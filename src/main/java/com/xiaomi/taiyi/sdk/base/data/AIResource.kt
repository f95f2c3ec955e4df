package com.xiaomi.taiyi.sdk.base.data

import org.json.JSONObject

/**
 * A resource installed on the device that an ability uses: id, version, path and type name.
 * jsonSource is the installed record's json, from which the plugin apk and library dir are read.
 */
class AIResource(val id: String, val version: Long, val path: String, val typeName: String) {
    var jsonSource: String = ""

    private fun source() = runCatching { JSONObject(jsonSource) }.getOrNull()

    /** The plugin apk, when the record names one. */
    val apkPath: String?
        get() = source()?.optString("apkPath")?.ifEmpty { null }

    /** The plugin's native library dir, when the record names one. */
    val libDir: String?
        get() = source()?.optString("libDir")?.ifEmpty { null }

    fun toJson(): String = JSONObject().put("id", id).put("version", version).put("path", path)
        .put("type", typeName).put("json", jsonSource).toString()

    override fun toString() = "AIResource($id, $version, $typeName)"

    companion object {
        @JvmStatic
        fun fromJson(json: String): AIResource? = runCatching {
            val o = JSONObject(json)
            AIResource(o.getString("id"), o.optLong("version"), o.optString("path"), o.optString("type"))
                .also { it.jsonSource = o.optString("json") }
        }.getOrNull()
    }
}
