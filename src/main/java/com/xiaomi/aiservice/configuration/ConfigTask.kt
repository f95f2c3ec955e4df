/*
 * Runs one configuration loading step, chosen by taskType, on whichever thread calls it, and
 * returns Unit. Type 1 rebuilds the process list when the saved record differs from the current
 * one and then stores the current record as JSON. Types 2 and 0 load the config store and the
 * remote store. Any other value loads the local resources.
 */
package com.xiaomi.aiservice.configuration

import androidx.core.content.edit
import com.xiaomi.aiservice.configuration.process.ProcessList
import com.xiaomi.taiyi.sdk.base.utils.JsonUtil
import ai.runtime.CtaPreferences
import ai.runtime.Logger
import java.util.concurrent.Callable

class ConfigTask(
    private val config: AIConfigManager,
    private val taskType: Int
) : Callable<Any> {

    override fun call(): Any {
        when (taskType) {
            1 -> {
                // Reading value on each holder forces it to be built if it has not been already.
                val savedRecord = config.savedRecord.value
                val currentRecord = config.currentRecord.value
                // Equal records skip the whole step, so it runs once per record change. The record
                // is written only after ProcessList.get, so if that call throws, the step runs
                // again next time.
                if (savedRecord != currentRecord) {
                    Logger.error(
                        "AIConfigurations",
                        "doInit for upgrade"
                    )
                    ProcessList.get(config.context)
                    val recordString = JsonUtil.toJson(currentRecord)
                    CtaPreferences.getCommonPrefs().edit {
                        putString("initialize_record", recordString)
                    }
                }
            }

            2 -> {
                val configCache = config.configStore
                configCache.value.loadAll()
            }

            0 -> {
                val resourceCache = config.remoteStore
                resourceCache.value.loadAll()
            }

            else -> {
                val localCache = config.localResources
                localCache.value.loadAll()
            }
        }
        return Unit
    }

}
