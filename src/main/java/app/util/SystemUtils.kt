/*
 * Provides static helpers for calling an external content provider, starting Room builders, fading
 * views, reflection, network checks and text line spacing. callProvider checks the installed
 * version of the provider's package, acquires an unstable client, adds the caller's identity to
 * the extras and returns the provider's reply, or null on any failure along the way. The
 * reflection helpers and buildDatabase rethrow problems as exceptions, while the network helpers
 * read the active network's capabilities and report what they find. The fade helpers share one
 * target alpha that depends on night mode.
 */
package app.util

import ai.runtime.Logger
import android.animation.ObjectAnimator
import android.content.ContentProviderClient
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED
import android.net.NetworkCapabilities.TRANSPORT_CELLULAR
import android.net.NetworkCapabilities.TRANSPORT_ETHERNET
import android.net.NetworkCapabilities.TRANSPORT_VPN
import android.net.NetworkCapabilities.TRANSPORT_WIFI
import android.os.Bundle
import android.os.DeadObjectException
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.TextView
import androidx.room.Room
import androidx.room.RoomDatabase
import app.ai.format.TextHelper
import theme.DarkModeUtils
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method

abstract class SystemUtils {
    companion object {
        @JvmStatic
        fun callProvider(context: Context, method: String, extras: Bundle): Bundle? {
            var versionCode: Long
            try {
                var aicrPkgInfo = context.packageManager.getPackageInfo("com.xiaomi.aicr", 0)
                versionCode = if (aicrPkgInfo != null) {
                    aicrPkgInfo.longVersionCode
                }
                else {
                    0L
                }

                if (versionCode < 200L) {
                    Logger.warn("MIAI","call $method version $versionCode < 200")
                    return null
                }
            } catch (e: PackageManager.NameNotFoundException) {
                TextHelper.logToAiLog("call package com.xiaomi.aicr not found. ", e.message, "MIAI")
                return null
            }

            var client: ContentProviderClient? = null
            try {
                // Acquisition errors are only logged, which leaves client null and ends the call
                // with null.
                client = context.contentResolver.acquireUnstableContentProviderClient("com.xiaomi.aicr.provider.OpenCapabilityProvider")
            } catch (e: DeadObjectException) {
                Logger.error("MIAI", "call $method DeadObjectException. ${e.message}")
            } catch (e: RuntimeException) {
                Logger.error("MIAI", "call $method RuntimeException. ${e.message}")
            } catch (e: Throwable) {
                Logger.error("MIAI", "call $method Throwable. ${e.message}")
            }

            if (client == null) {
                return null
            }
            val ai = context.packageManager.getPackageInfo(context.packageName, 0)
            // These keys are written into the caller's Bundle itself, so the caller sees them
            // afterwards and any existing values under the same keys are overwritten.
            extras.putString("package_name", context.packageName)
            extras.putLong("app_version_code", ai.longVersionCode)
            extras.putString("app_version_name", ai.versionName)
            extras.putInt("pid", android.os.Process.myPid())

            var result: Bundle? = null
            try {
                result = client.call("com.xiaomi.aicr.provider.OpenCapabilityProvider", method, "com.xiaomi.aicr", extras)
            } catch (e: DeadObjectException) {
                Logger.error("MIAI", "call $method Dead. ${e.message}")
            } catch (e: Throwable) {
                Logger.error("MIAI", "call $method Error. ${e.message}")
            } finally {
                // The client is closed whether the call succeeds or throws.
                client.close()
            }
            return result
        }

        @JvmStatic
        fun <T : RoomDatabase> buildDatabase(context: Context, klass: Class<T>, databaseName: String): RoomDatabase.Builder<T> {
            if (databaseName.isBlank()) {
                throw IllegalArgumentException("Cannot build a database with null or empty name. If you are trying to create an in memory database, use Room.inMemoryDatabaseBuilder")
            }
            if (databaseName == ":memory:") {
                throw IllegalArgumentException("Cannot build a database with the special name ':memory:'. If you are trying to create an in memory database, use Room.inMemoryDatabaseBuilder")
            }

            return Room.databaseBuilder(context, klass, databaseName)
        }

        @JvmStatic
        fun fadeOut(view: View) {
            var startAlpha: Float = 0.3f
            if (DarkModeUtils.isNightMode(view.getContext())) {
                startAlpha = 0.6f
            }
            val anim: ObjectAnimator = ObjectAnimator.ofFloat(view, "alpha", startAlpha, 0.0f)
            anim.setInterpolator(DecelerateInterpolator(1.5f))
            anim.setDuration(350)
            anim.start()
        }

        @JvmStatic
        fun findMethod(clazz: Class<*>, name: String, vararg parameterTypes: Class<*>): Method {
            var m: Method
            try {
                m = clazz.getMethod(name, *parameterTypes)
                m.setAccessible(true)
            } catch (e: NoSuchMethodException) {
                throw RuntimeException(e)
            }
            return m
        }

        @JvmStatic
        fun getNetworkType(context: Context): String {
            val cm: ConnectivityManager = context.getSystemService("connectivity") as ConnectivityManager
            val network = cm.activeNetwork
            val capabilities: NetworkCapabilities? = cm.getNetworkCapabilities(network)
            if (capabilities == null) {
                return "NONE"
            }
            if (!capabilities.hasCapability(NET_CAPABILITY_VALIDATED)) {
                return "NONE"
            }
            if (capabilities.hasTransport(TRANSPORT_WIFI)) {
                return "WIFI"
            }
            if (capabilities.hasTransport(TRANSPORT_VPN)) {
                return "VPN"
            }

            if (capabilities.hasTransport(TRANSPORT_CELLULAR)) {
                return "CELLULAR"
            }
            if (capabilities.hasTransport(TRANSPORT_ETHERNET)) {
                return "ETHERNET"
            }
            return "UNKNOWN"
        }

        @JvmStatic
        fun invokeMethod(receiver: Any?, m: Method, vararg args: Any?): Any? {
            var returnObj: Any?
            try {
                returnObj = m.invoke(receiver, *args)
            } catch (e: IllegalAccessException) {
                throw RuntimeException(e)
            } catch (e: InvocationTargetException) {
                throw RuntimeException(e)
            }

            return returnObj
        }

        @JvmStatic
        fun isNetworkAvailable(context: Context): Boolean {
            val cm = context.getSystemService("connectivity") as ConnectivityManager
            val activeNetwork = cm.activeNetwork
            val netCapacities = cm.getNetworkCapabilities(activeNetwork)
            return netCapacities != null && netCapacities.hasCapability(16)
        }

        @JvmStatic
        fun isWifiOrVpnConnected(context: Context): Boolean {
            val connectivityManager = context.getSystemService("connectivity") as ConnectivityManager
            val activeNetwork = connectivityManager.activeNetwork
            val netCapacities = connectivityManager.getNetworkCapabilities(activeNetwork)
            return (netCapacities?.hasTransport(1) == true || netCapacities?.hasTransport(4) == true) && netCapacities?.hasCapability(16) == true
        }

        @JvmStatic
        fun fixLineSpacing(view: TextView, fontHeight: Int) {
            if (fontHeight < 0) {
                throw IllegalArgumentException()
            } else {
                val fontMetricsHeight = view.paint.getFontMetricsInt(null)
                if (fontHeight != fontMetricsHeight) {
                    val lineSpacingExtra = (fontHeight - fontMetricsHeight).toFloat()
                    view.setLineSpacing(lineSpacingExtra, 1.0f)
                }

            }
        }

        @JvmStatic
        fun fadeIn(view: View) {
            var finalAlpha: Float = 0.3f
            if (DarkModeUtils.isNightMode(view.getContext())) {
                finalAlpha = 0.6f
            }
            val anim: ObjectAnimator = ObjectAnimator.ofFloat(view, "alpha", 0.0f, finalAlpha)
            anim.setInterpolator(DecelerateInterpolator(1.5f))
            anim.setDuration(300)
            anim.start()
        }
    }
}
