/*
 * Tracks the outcome of the last update per caller package and decides whether another update is
 * due. Records live in a memory map backed by JSON in preferences. get fills the map lazily from
 * preferences, and set writes to both and remembers the last successful caller. shouldUpdate reads
 * its record through get.
 */
package com.xiaomi.aiservice.configuration.record

import ai.runtime.CtaPreferences
import androidx.core.content.edit
import com.google.gson.reflect.TypeToken
import com.xiaomi.taiyi.sdk.base.utils.JsonUtil

class UpdateRecord : AIRecord() {
    var packageName = ""
    var versionName = ""
    var versionCode: Long = 0

    var cost: Long = 0
    var code = 0
    var scene = ""

    /**
     * A code of 0 counts as success; any other value counts as failure.
     */
    fun success(): Boolean {
        return code == 0
    }

    companion object {
        private const val PACKAGE_NAME: String = "com.xiaomi.aiservice"
        private const val INTERVAL = 12 * 60 * 60 * 1000L

        private var appRecords: MutableMap<String, UpdateRecord> = mutableMapOf()

        @JvmStatic
        @JvmOverloads
        fun shouldUpdate(caller: String = PACKAGE_NAME): Boolean {
            val record = get(caller)
            if (record == null || !record.success()) {
                //如果没有记录，或者上次更新时失败的
                return true
            }
            val currentTimeMillis = System.currentTimeMillis()
            // modifyTime comes from when the record was constructed, since set does not refresh
            // it. With an INTERVAL of 12 hours, a record 13 hours old returns true and one 11
            // hours old returns false.
            val interval = currentTimeMillis - record.modifyTime
            return interval >= INTERVAL
        }

        @JvmStatic
        @JvmOverloads
        fun get(caller: String = PACKAGE_NAME): UpdateRecord? {
            var record = appRecords[caller]
            if (record != null) {
                return record
            }
            //没有查到，尝试从sp中查询
            val prefs = CtaPreferences.getUpdateRecordsPrefs()
            val json = prefs.getString(caller, "") ?: ""
            if (json.isEmpty()) {
                return null
            }
            record = JsonUtil.fromJson<UpdateRecord>(
                json,
                object : TypeToken<UpdateRecord>() {}.type
            )
            if (record != null) {
                // If parsing yields null, nothing is cached, so each later call reads preferences
                // again.
                appRecords[caller] = record
            }
            return record
        }

        @JvmStatic
        fun neverUpdate(): Boolean {
            return CtaPreferences.getCommonPrefs()
                .getString("last_success_update_caller", "").isNullOrEmpty()
        }

        @JvmStatic
        fun set(record: UpdateRecord) {
            // Stored under packageName, so it must match the caller that get and shouldUpdate look
            // up.
            appRecords[record.packageName] = record
            //记录到sp中
            val prefs = CtaPreferences.getUpdateRecordsPrefs()
            val json = JsonUtil.toJson(record)
            val key = record.packageName
            prefs.edit { putString(key, json) }
            if (record.success()) {
                CtaPreferences.getCommonPrefs().edit {
                    putString("last_success_update_caller", record.packageName)
                }
            }
        }
    }
}
