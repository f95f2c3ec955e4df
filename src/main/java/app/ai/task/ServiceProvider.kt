/*
 * A single Function0 whose invoke builds or fetches the value selected by kind, so one instance
 * can serve wherever a no-argument supplier is expected. Each call builds the value again; this
 * class caches nothing. Kind 7 depends on kind 6 by invoking a fresh ServiceProvider(6). Kind 18
 * reads and writes the gray_id preference, and kind 21 takes its key from AuthManager rather than
 * from kind 20. Any kind outside 0..28 falls to the else branch.
 */
package app.ai.task

import android.content.ComponentName
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteTransactionListener
import android.net.Uri
import android.os.Build
import android.os.CancellationSignal
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.util.Base64
import app.ai.loader.ServiceConnector
import app.stats.ConfigUpdater
import app.util.FloatingActivityHelper
import app.util.AppUtils
import app.cache.SystemPartition
import app.ai.format.TextHelper.logToAiLog
import ai.runtime.AiEnvironment
import ai.runtime.AiThreadFactory
import ai.runtime.CountingThreadFactory
import ai.runtime.CtaPreferences
import ai.runtime.Logger
import ai.runtime.ThreadPools
import auth.AuthManager
import com.xiaomi.aiservice.R
import com.xiaomi.aiservice.configuration.record.AIRecord
import com.xiaomi.taiyi.plugin.runtime.PluginRegistry
import com.xiaomi.taiyi.sdk.base.utils.JsonUtil
import com.xiaomi.taiyi.sdk.download.DownloadService
import device.info.DeviceInfo
import java.lang.reflect.Method
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec
import miuix.core.util.SystemProperties
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

class ServiceProvider(val kind: Int) : Function0<Any?> {
  override fun invoke(): Any? {
    return when (kind) {
      // Kind 28 builds the same main-looper Handler.
      0 -> run { Handler(Looper.getMainLooper()) }
      1 -> run { ThreadPools.executor }
      2 -> run { ServiceConnector("com.xiaomi.aiservice.AI_CORE", ComponentName("com.xiaomi.aiservice", "com.xiaomi.aiservice.core.AICoreService"), 2000) }
      3 -> run { ConfigUpdater() }
      4 -> run {
        // The logging interceptor is configured but not attached to the client.
        val interceptor = HttpLoggingInterceptor().apply { level = HttpLoggingInterceptor.Level.BODY }
        // The client connects within 10 seconds and reads within 20 seconds.
        OkHttpClient.Builder().connectTimeout(10, TimeUnit.SECONDS).readTimeout(20, TimeUnit.SECONDS)
            .build()
      }
      5 -> run { true }
      6 -> run {
        try {
          // This is a reflective lookup of a declared SQLiteDatabase method made accessible; any
          // Throwable, such as a missing method or a refused access, yields null instead of
          // propagating.
          SQLiteDatabase::class.java.getDeclaredMethod("getThreadSession").apply {
            this.isAccessible = true
          }
        } catch (t: Throwable) {
          null
        }
      }
      7 -> run {
        try {
          (ServiceProvider(6).invoke() as Method?)?.returnType?.getDeclaredMethod(
              "beginTransaction",
              Integer.TYPE,
              SQLiteTransactionListener::class.java,
              Integer.TYPE,
              CancellationSignal::class.java,
          )
        } catch (t: Throwable) {
          null
        }
      }
      8 -> run { Uri.parse("android_secret_code://46463") }
      9 -> run { AIRecord.INSTANCE }
      10 -> run {
        val json = CtaPreferences.getCommonPrefs().getString("initialize_record", "").orEmpty()
        (if (json.isNotEmpty()) JsonUtil.fromJson(json, AIRecord::class.java) else null).also {
          Logger.error("AIConfigurations", "previousAIRecord: ${it}")
        }
      }
      11 -> run { SystemPartition() }
      12 -> run { DownloadService.defaultInstance.value }
      13 -> run { PluginRegistry() }
      // Kinds 15 and 17 also need DeviceInfo.isEnabled and an exact property match.
      14 -> run { SystemProperties.getBoolean("persist.taiyi.debug.mode", false) }
      15 -> run { DeviceInfo.isEnabled() && SystemProperties.get("persist.taiyi.update.env") == "test" }
      16 -> run {
        // && binds tighter than ||, so the result is true if Build.TAGS is blank, or if the device
        // is enabled with auth.disable set, or if ROM_VERSION or FINGERPRINT is blank.
        Build.TAGS.isBlank() || DeviceInfo.isEnabled() && SystemProperties.getBoolean("persist.taiyi.auth.disable", false) || (
          AiEnvironment.ROM_VERSION.isBlank() ||
            AiEnvironment.FINGERPRINT.isBlank()
        )
      }
      17 -> run { DeviceInfo.isEnabled() && SystemProperties.get("persist.taiyi.update.stage") == "preview" }
      18 -> run {
        // 0 means unset throughout; a fresh id is drawn from 1..10000 inclusive and saved with
        // apply, so later calls return it. For example, stored 0 gives a random 4321, which is
        // saved, and the next call returns 4321.
        if (!DeviceInfo.isEnabled()) {
          CtaPreferences.getCommonPrefs().getInt("gray_id", 0)
            .takeIf { n -> n != 0 }
            ?: (1..10000).random().also { value ->
              CtaPreferences.getCommonPrefs().edit().putInt("gray_id", value).apply()
            }
        } else {
          // When enabled, a non-zero system property wins and is never written to preferences.
          SystemProperties.getInt("persist.taiyi.gray.id", 0)
            .takeIf { n -> n != 0 }
            ?: CtaPreferences.getCommonPrefs().getInt("gray_id", 0)
              .takeIf { n -> n != 0 }
            ?: (1..10000).random().also { value ->
              CtaPreferences.getCommonPrefs().edit().putInt("gray_id", value).apply()
            }
        }
      }
      19 -> run {
        val sig = FloatingActivityHelper.getAppSignature(AppUtils.getApp())
        // The substrings are checked in order, the first match wins, and no match gives "unknown".
        when {
          sig.contains("d45f076fe2") -> "release"
          sig.contains("62051ec1c4") -> "debug"
          sig.contains("a40da80a59") -> "test"
          else -> "unknown"
        }
      }
      20 -> run {
        val string = AppUtils.getApp().getString(R.string.miapp)
        try {
          // Flag 1 is Base64.NO_PADDING; the key length is whatever the decoded bytes measure. A
          // decode failure is logged and yields null.
          val decode = Base64.decode(string, 1)
          SecretKeySpec(decode, 0, decode.size, "AES")
        } catch (t: Throwable) {
          logToAiLog("base64ToAESKey error. ", t.message, "AuthManager")
          null
        }
      }
      21 -> run {
        val instance = Cipher.getInstance("AES/ECB/PKCS5Padding")
        // Mode 2 is Cipher.DECRYPT_MODE, and the key comes from AuthManager's lazy value.
        instance.init(2, AuthManager.getKeyLazy().value as SecretKey?)
        instance
      }
      22 -> run {
        // With an unbounded queue, the pool never grows past its 6 core threads;
        // allowCoreThreadTimeOut lets idle ones end after 60 seconds. Kind 25 differs only in the
        // factory argument.
        ThreadPoolExecutor(
            6,
            10,
            60,
            TimeUnit.SECONDS,
            LinkedBlockingQueue<Runnable>(),
            CountingThreadFactory(1),
        ).apply {
          this.allowCoreThreadTimeOut(true)
        }
      }
      23 -> run { Executors.newSingleThreadExecutor(AiThreadFactory(1)) }
      24 -> run {
        HandlerThread("AITrack").apply {
          // The thread must start before its looper is read, because getLooper returns null for a
          // thread that is not alive; kind 26 returns the started thread instead of a Handler.
          this.start()
        }.looper.let { looper -> Handler(looper) }
      }
      25 -> run {
        ThreadPoolExecutor(
            6,
            10,
            60,
            TimeUnit.SECONDS,
            LinkedBlockingQueue<Runnable>(),
            CountingThreadFactory(0),
        ).apply {
          this.allowCoreThreadTimeOut(true)
        }
      }
      26 -> run {
        HandlerThread("AIDaemon").apply {
          this.start()
        }
      }
      27 -> run { Executors.newSingleThreadExecutor(AiThreadFactory(0)) }
      28 -> run { Handler(Looper.getMainLooper()) }
      else -> run {
        val context = AppUtils.getApp()
        try {
          val m = context.getPackageManager().getPackageInfo(context.getPackageName(), 0)
          // A null versionName becomes an empty string, and any lookup exception yields ("", -1);
          // longVersionCode needs API 28.
          Pair(m.versionName ?: "", m.longVersionCode)
        } catch (ignored: Exception) {
          Pair("", -1L)
        }
      }
    }
  }
}
