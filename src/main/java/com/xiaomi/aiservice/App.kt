/*
 * Extends BaseApp's setup. On creation it records package info, tries to register a crash hook,
 * forces the event dispatcher's lazy handler into being and starts configuration loading.
 * Configuration init either calls its callback at once, when the manager is already ready, or
 * hands the work to the shared thread pool. A change of the first locale's country makes it
 * re-read the region from a system property.
 */
package com.xiaomi.aiservice

import android.content.Context
import android.content.res.Configuration
import android.util.Log
import androidx.room.ConfigInitCallback
import com.xiaomi.aiservice.base.BaseApp
import com.xiaomi.aiservice.configuration.AIConfigManager
import app.context.AppUtil
import app.log.OneTrackUtil
import miuix.core.util.SystemProperties
import app.ai.track.AppInfo
import ai.runtime.AiEnvironment
import ai.runtime.Logger
import ai.runtime.ThreadPools
import app.ai.task.TaskRunnable
import eventdispatch.EventDispatcher
import xcrash.XCrash

class App: BaseApp() {

    companion object {
        const val INITIAL_VALUE = 0
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        // Only the first locale is compared; on a mismatch the new region is read from the system
        // property, not taken from the locale country.
        val configurationCountry = newConfig.locales[0].country
        if (configurationCountry != AiEnvironment.region) {
            val oldRegion = AiEnvironment.region
            AiEnvironment.region = SystemProperties.get("ro.miui.region", "")
            Logger.error(
                "DeviceUtil",
                "onRegionChange old $oldRegion new ${AiEnvironment.region} by $configurationCountry"
            )
        }
    }

    override fun onCreate() {
        super.onCreate()

        try {
            AppUtil.initPackageInfo(applicationContext)
            // The crash hooker is looked up by reflection
            val method = XCrash::class.java.getDeclaredMethod(
                "initHooker", Context::class.java, String::class.java
            )
            method.invoke(null, applicationContext, AppInfo.getAppKey())
            OneTrackUtil.logDebug("CrashAnalysis", "registerHook succeeded")
        } catch (ex: Throwable) {
            // The failure is logged only in debug mode and is otherwise silent.
            if (OneTrackUtil.debugMode) {
                Log.w(OneTrackUtil.buildTag("CrashAnalysis"), "registerHook failed: ", ex)
            }
        }
        // Reading value forces the lazy handler to be created here, during onCreate.
        Logger.debug("TrackUtil", "init ${EventDispatcher.lazyHandler.value}")

        // The cast throws ClassCastException if the shared holder returns anything other than an
        // AIConfigManager.
        val config = AIConfigManager.shared.get(this) as AIConfigManager
        val onInitialized = ConfigInitCallback(2, this)
        // When ready, the callback runs synchronously on the main thread; otherwise it runs later,
        // from the pool task.
        if (config.ready) {
            Logger.error("AIConfigurations", "init initialized!")
            onInitialized.invoke(0)
        } else {
            ThreadPools.executor.execute(TaskRunnable(11, config, onInitialized))
        }
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        Logger.error("App", "onTrimMemory $level")
    }
}
