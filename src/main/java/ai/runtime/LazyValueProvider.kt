/*
 * Maps an integer index to a value each time invoke runs, so a Lazy built on it computes that
 * value once. The values include storage paths, the package name, system properties, Build fields,
 * device data, string resources, SharedPreferences files and AIRecord.INSTANCE. Any index outside
 * 0 to 28 returns the external storage path. Callers cast the Any? result to the type their index
 * yields.
 */
package ai.runtime

import android.os.Build
import android.os.Environment
import app.ai.track.DeviceUtil
import app.util.AppUtils
import com.xiaomi.aiservice.base.BaseApp
import com.xiaomi.aiservice.configuration.record.AIRecord
import device.info.DeviceInfo
import java.util.Locale
import miuix.core.util.SystemProperties

// Computes the lazily initialised value selected by index
class LazyValueProvider(val index: Int) : Function0<Any?> {
    override fun invoke(): Any? {
        when (this.index) {
            0 -> {
                // When the external files directory is null, it falls back to a relative path
                // under Android/data built from AiEnvironment.getBasePath(). Either way
                // "/download/taiyi" is appended.
                val absolutePath = AppUtils.getApp().getExternalFilesDir(null)?.absolutePath
                    ?: "Android/data/${AiEnvironment.getBasePath()}/files"
                return "$absolutePath/download/taiyi"
            }
            1 -> return AppUtils.getApp().packageName
            2 -> {
                // Creates the internal files directory if it is missing. The "taiyi" subdirectory
                // in the returned path is not created here.
                val filesDir = AppUtils.getApp().filesDir
                if (!filesDir.exists()) {
                    filesDir.mkdirs()
                }
                return filesDir.absolutePath + "/taiyi"
            }
            // The !! throws if BaseApp.deviceProtectedContext is null.
            3 -> return BaseApp.deviceProtectedContext!!.dataDir.absolutePath + "/taiyi"
            // Indexes 4 and 5 read the same modelSettings pair: its first item as a String and its
            // second converted to Long.
            4 -> return (AiEnvironment.modelSettings.value as Pair<*, *>).first as String
            5 -> return ((AiEnvironment.modelSettings.value as Pair<*, *>).second as Number).toLong()
            6 -> return SystemProperties.getInt("ro.mi.os.version.code", 0)
            7 -> return SystemProperties.get("ro.mi.os.version.name", "")
            8 -> {
                // The property defaults to 0 when unset. An unset or zero value therefore returns
                // MI_HYPER_OS_CODE instead.
                val code = SystemProperties.getInt("ro.ai.os.version.code", 0)
                Logger.info("DeviceUtil", "AI_HYPER_OS_CODE $code")
                // Falls back to the OS version code when the AI version is not set
                return if (code <= 0) (AiEnvironment.MI_HYPER_OS_CODE.value as Number).toInt() else code
            }
            9 -> {
                val name = SystemProperties.get("ro.ai.os.version.name", "")
                Logger.info("DeviceUtil", "AI_HYPER_OS_NAME $name")
                // An empty or unset property returns MI_HYPER_OS_NAME.
                return if (name.length == 0) AiEnvironment.MI_HYPER_OS_NAME.value as String else name
            }
            10 -> return SystemProperties.get("ro.build.fingerprint", "")
            11 -> return SystemProperties.get("ro.build.display.id", "")
            12 -> return SystemProperties.get("ro.build.version.incremental", "")
            13 -> return Build.MODEL
            14 -> return Build.BRAND.lowercase(Locale.ROOT)
            15 -> return DeviceInfo.getDeviceType()
            16 -> {
                // Caches the tablet check in DeviceInfo.isTablet, so the property is read only
                // while that field is null. The result comes back as 1 or 0, not as a Boolean.
                if (DeviceInfo.isTablet == null) {
                    DeviceInfo.isTablet = SystemProperties.get("ro.build.characteristics", "").contains("tablet")
                }
                return if (DeviceInfo.isTablet!!) 1 else 0
            }
            17 -> return Build.SOC_MODEL
            18 -> {
                // A stored level of 0 or below counts as not yet computed, so getTotalStorageLevel
                // runs again until it stores a positive value.
                if (DeviceUtil.totalStorageLevel <= 0) {
                    DeviceUtil.totalStorageLevel = DeviceUtil.getTotalStorageLevel()
                }
                return DeviceUtil.totalStorageLevel
            }
            19 -> return (DeviceUtil.deviceLevel.value as Number).toInt()
            20 -> {
                // Returns true when the property is unset.
                val enabled = SystemProperties.getBoolean("ro.ai.transparent.sandbox.enabled", true)
                Logger.info("DeviceUtil", "AI_SHARE_SWITCH $enabled")
                return enabled
            }
            21 -> return AppUtils.getApp().getString(2131755009)
            22 -> return AppUtils.getApp().getString(2131755010)
            23 -> return AppUtils.getApp().getString(2131755008)
            // Mode 0 is Context.MODE_PRIVATE. Each of these files backs one field in
            // CtaPreferences.
            24 -> return AppUtils.getApp().getSharedPreferences("common", 0)
            25 -> return AppUtils.getApp().getSharedPreferences("update_records", 0)
            26 -> return AppUtils.getApp().getSharedPreferences("authorize", 0)
            27 -> return AppUtils.getApp().getSharedPreferences("processList", 0)
            28 -> return AIRecord.INSTANCE
            else -> return Environment.getExternalStorageDirectory().getPath()
        }
    }
}
