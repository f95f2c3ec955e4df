package auth

import ai.runtime.CtaPreferences
import ai.runtime.Logger
import android.content.SharedPreferences
import android.util.Base64
import app.ai.task.ServiceProvider
import app.util.FloatingActivityHelper
import app.util.AppUtils
import com.xiaomi.taiyi.sdk.transfer.data.AIRequest
import device.info.DeviceInfo
import javax.crypto.Cipher

/**
 * Decides whether a calling app may use the service. The check is off on builds that ServiceProvider
 * kind 16 names (DeviceInfo.tertiaryFlag); otherwise the "ai_app_code" meta-data of the caller's
 * package must decrypt, with the service's AES key (R.string.miapp), to that package name.
 * Answers are kept per package and version in the "authorize" preferences.
 */
object AuthManager {
    private const val TAG = "AuthManager"
    private val keyLazy = lazy(ServiceProvider(20))
    private val cipherLazy = lazy(ServiceProvider(21))

    @JvmStatic
    fun getKeyLazy(): Lazy<Any?> = keyLazy

    @JvmStatic
    fun authorize(request: AIRequest): Boolean {
        if (DeviceInfo.tertiaryFlag.value as Boolean) {
            return true
        }
        val headers = request.headers
        val packageName = headers.packageName
        val cacheKey = "$packageName:${headers.appVersionCode}"
        val prefs = CtaPreferences.authorizePrefs.value as SharedPreferences
        if (prefs.getBoolean(cacheKey, false)) {
            return true
        }
        val authorized = try {
            val code = FloatingActivityHelper.getMetadata(AppUtils.getApp(), packageName, "ai_app_code").orEmpty()
            val plain = synchronized(cipherLazy) {
                (cipherLazy.value as Cipher).doFinal(Base64.decode(code, Base64.NO_WRAP))
            }
            String(plain) == packageName
        } catch (t: Throwable) {
            Logger.warn(TAG, "authorize $packageName failed. ${t.message}")
            false
        }
        if (authorized) {
            prefs.edit().putBoolean(cacheKey, true).apply()
        }
        Logger.info(TAG, "authorize $packageName -> $authorized")
        return authorized
    }
}
