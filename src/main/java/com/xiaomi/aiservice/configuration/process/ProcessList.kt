/*
 * Keeps one versioned list of ProcessInfo entries in memory and as JSON in preferences. get loads
 * it once from the preferences cache and, after an app version change, from a bundled assets file,
 * keeping the higher version. set stores a list only if it is newer than the one in memory. Both
 * methods lock the same companion, so get can call set.
 */
package com.xiaomi.aiservice.configuration.process

import android.content.Context
import ai.runtime.CtaPreferences
import ai.runtime.Logger
import androidx.core.content.edit
import com.google.gson.reflect.TypeToken
import com.xiaomi.aiservice.configuration.AIConfigManager
import com.xiaomi.taiyi.sdk.base.utils.JsonUtil

class ProcessList {
    var version: Long = 0
    var processes: List<ProcessInfo> = emptyList()

    override fun toString(): String {
        return "ProcessList(version=$version, processes=$processes)"
    }

    companion object {
        private var instance: ProcessList? = null
        private const val TAG = "ProcessList"
        private const val AI_PROCESS_FILE_NAME = "ai_process_list.json"

        @JvmStatic
        @Synchronized
        fun get(context: Context): ProcessList {
            instance?.let { return it }
            var processList: ProcessList? = null
            //sp获取缓存
            val prefs = CtaPreferences.getProcessListPrefs()
            val temp = prefs.getString("process_list", "") ?: ""
            if (temp.isNotEmpty()) {
                processList = JsonUtil.fromJson<ProcessList>(
                    temp,
                    object : TypeToken<ProcessList>() {}.type
                )
            }
            //应用版本变化时从assets获取
            if (AIConfigManager.shared.get(context).isAppVersionChanged()) {
                val fromAssets = JsonUtil.fromAssets<ProcessList>(
                    context,
                    AI_PROCESS_FILE_NAME,
                    object : TypeToken<ProcessList>() {}.type
                )
                Logger.error(TAG, "get from assets. $fromAssets")

                // Example: a cached version 3 and an assets version 5 give the assets list, which
                // is then saved. With no cached list, the assets list is taken at any version.
                // instance is still null here, so set always stores it.
                if (processList == null) {
                    processList = fromAssets
                    fromAssets?.let { set(it) }
                } else if (fromAssets != null && processList.version < fromAssets.version) {
                    processList = fromAssets
                    set(fromAssets)
                }
            }
            Logger.error(TAG, "get: $processList")
            // A null result is not cached, so the next call reads preferences and assets again;
            // until then callers get an empty list.
            instance = processList
            return processList ?: ProcessList()
        }

        @JvmStatic
        @Synchronized
        fun set(processList: ProcessList) {
            //版本不高于当前的不覆盖
            if (instance != null && processList.version <= instance!!.version) {
                return
            }
            Logger.error(TAG, "set: $processList")
            instance = processList
            val temp = JsonUtil.toJson(processList)
            CtaPreferences.getProcessListPrefs().edit {
                putString("process_list", temp)
            }
        }
    }
}
