/*
 * A plugin whose path is a directory holding an apk and a native lib folder. The apk path and
 * ABI-specific lib dir are found by scanning that directory on first use, cached in fields, and
 * can also be restored from JSON. toJson calls both resolvers, so serialized output always carries
 * resolved values. The package name is read from the apk through the app's PackageManager.
 */
package ai.resource

import ai.runtime.Logger
import android.os.Build
import app.ai.format.TextHelper
import app.util.AppUtils
import com.xiaomi.aiservice.configuration.base.ResType
import org.json.JSONObject
import java.io.File

class PluginResource : PathResource() {
    /**
     * The getter is renamed apkPathValue so it doesn't clash with the explicit getApkPath().
     */
    @get:JvmName("apkPathValue")
    var apkPath = ""
    var packageName = ""
    private var libDir = ""

    init {
        setType(ResType.PLUGIN)
        apkPath = ""
        libDir = ""
    }

    fun getApkPath(): String {
        if (apkPath.isNotEmpty()) {
            return apkPath
        }
        // listFiles() is null when the path is not a readable directory, which leaves apkPath
        // empty, so the next call scans again. With several apks, the first one in listing order
        // wins.
        val apk = File(getPath()).listFiles()?.firstOrNull { it.name.endsWith(".apk") }
        apkPath = (apk?.absolutePath ?: "")
        Logger.info("Plugin", "apk = $apkPath")
        return apkPath
    }

    fun getLibDir(): String {
        if (libDir.isNotEmpty()) return libDir
        // A child named exactly lib is used if present; otherwise path/lib is assumed even if it
        // doesn't exist.
        val lib = File(getPath()).listFiles()?.firstOrNull { it.name == "lib" }?.absolutePath
            ?: TextHelper.concat(getPath(), File.separator, "lib")
        // Without an ABI subfolder, prefer arm64-v8a, else the first supported ABI
        libDir = Build.SUPPORTED_ABIS.firstOrNull { File(lib, it).isDirectory }
            ?.let { TextHelper.concat(lib, File.separator, it) }
            ?: TextHelper.concat(lib, File.separator, Build.SUPPORTED_ABIS.let {
                // For example, with ABIs [arm64-v8a, armeabi-v7a] and an existing lib/arm64-v8a
                // folder, the result is <path>/lib/arm64-v8a.
                if (it.contains("arm64-v8a")) {
                    "arm64-v8a"
                } else {
                    // An empty ABI list still falls back to arm64-v8a.
                    it.firstOrNull() ?: "arm64-v8a"
                }
            })
        Logger.info("Plugin", "lib = $libDir")
        return libDir
    }

    /** The package name declared by the plugin's apk, or "" when it can't be read. */
    fun parsePackageName(): String {
        // Goes through getApkPath(), so this may scan the directory first.
        return AppUtils.getApp().packageManager.getPackageArchiveInfo(getApkPath(), 0)?.packageName ?: ""
    }

    override fun parseJson(json: String): LocalResource {
        super.parseJson(json)
        val o = JSONObject(json)
        // optString gives an empty string for a missing key, which leaves both values to be
        // resolved lazily later.
        apkPath = o.optString("apkPath")
        libDir = o.optString("libDir")
        return this
    }

    override fun toJson(): JSONObject {
        val o = super.toJson()
        o.put("apkPath", getApkPath())
        o.put("libDir", getLibDir())
        return o
    }

}
