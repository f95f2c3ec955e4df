/*
 * Sets a static instance and the device-protected storage context in attachBaseContext, which runs
 * before any onCreate, so subclasses can read both there. onCreate then adds package and process
 * names to the shared Logger tag and takes debug logging from DeviceInfo.
 */
package com.xiaomi.aiservice.base

import android.app.Application
import android.content.Context
import android.os.Process
import com.xiaomi.taiyi.sdk.base.utils.SdkLog
import device.info.DeviceInfo
import ai.runtime.Logger

open class BaseApp: Application() {

    companion object {
        @JvmField
        var instance: BaseApp? = null
        @JvmField
        var deviceProtectedContext: Context? = null
    }

    /**
     * Being final, this method cannot be overridden, so the statics are always set before onCreate
     * runs.
     */
    final override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        instance = this
        deviceProtectedContext = createDeviceProtectedStorageContext()
    }

    override fun onCreate() {
        super.onCreate()
        val isDeviceInfoEnabled = DeviceInfo.isEnabled()

        // Log tag suffix: last package segment plus the process name suffix
        val processName = Process.myProcessName()
        val packageName = this.packageName
        val packagePrefix = packageName.split(".").lastOrNull() ?: packageName
        val processSuffix = if (processName != packageName) {
            processName.split(":").lastOrNull() ?: Process.myPid().toString()
        } else {
            "main"
        }
        val processTag = "$packagePrefix:$processSuffix"

        val defaultTag = Logger.tag
        // Appends to whatever tag Logger already holds, so each call adds another suffix.
        Logger.tag = "$defaultTag($processTag)"
        Logger.debugEnabled = isDeviceInfoEnabled
        SdkLog.init(this, isDeviceInfoEnabled)
    }
}
