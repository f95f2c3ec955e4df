/*
 * Holds process-wide helpers and shared static state for the download feature, with abstract hooks
 * that subclasses implement. The companion lazily starts one background Handler, reads support
 * flags once from the downloads provider's manifest meta data, copies AI request headers into a
 * DownloadRequest, and launches the privacy screen. It also decides CTA consent from preferences
 * or a provider call, and memory-maps content URIs. Callers must run loadFlags before reading the
 * support flags, which otherwise stay false. They must also run initHandler before using handler.
 * Active-task fields feed hasActiveTask, which in turn gates logDebug.
 */
package app.download

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.Trace
import android.text.TextUtils
import android.util.Log
import app.channel.OtMonitorDbManager
import app.crashlog.MonitorConfigManager
import app.ai.format.TextHelper
import app.download.request.DownloadRequest
import app.util.AppUtils
import app.util.SystemUtils
import com.xiaomi.taiyi.sdk.transfer.data.AIRequest
import java.io.FileInputStream
import java.io.IOException
import java.nio.MappedByteBuffer
import java.nio.channels.FileChannel
import ai.runtime.CtaPreferences
import ai.runtime.Logger

abstract class AtomicFutureHelper {
   companion object {
      @JvmField
      var handler: Handler? = null

      @JvmStatic
      fun initHandler() {
         // Double-checked locking on the class object: concurrent first calls create the
         // HandlerThread only once, and later calls skip the lock once handler is set.
         if (handler == null) {
            synchronized(AtomicFutureHelper::class.java) {
               if (handler == null) {
                  val thread = HandlerThread("onetrack_ad_monitor_db")
                  thread.start()
                  // Work posted to handler runs on the looper of the thread started just above,
                  // not on the caller's thread.
                  handler = Handler(thread.getLooper())
               }
            }
         }
      }

      @JvmField
      var sSupportVipAccelerate = false

      @JvmField
      var sSupportM3u8 = false

      @JvmField
      var sSupportM3u8_2 = false

      /**
       * Guards loadFlags so the three support flags are read from meta data only once per process.
       */
      @JvmField
      var sConfigLoaded = false

      /**
       * 开始一个跟踪块，如果块名称长度超过127，则截断
       *
       * @param sectionName 块的名称
       */
      @JvmStatic
      fun beginTrace(sectionName: String) {
         // 截断过长的块名称
         val finalSectionName =
            if (sectionName.length > 127) sectionName.substring(0, 127) else sectionName
         // A 200-character name is passed as its first 127 characters. Each beginSection needs a
         // matching Trace.endSection on the same thread.
         Trace.beginSection(finalSectionName)
      }

      @JvmStatic
      fun parseRequest(request: AIRequest): DownloadRequest {
         // Each header is copied into a fresh request. Missing string headers become "", missing
         // lists become empty lists and a missing ui flag becomes 0, so only pendingIntent can be
         // null.
         val bundle = request.getHeaders()
         val req = DownloadRequest()
         req.scene = bundle.getString("ai_scene", "") ?: ""
         req.apiList = bundle.getStringArrayList("ai_api_list", ArrayList<String>()) ?: ArrayList<String>()
         req.resourceList = bundle.getStringArrayList("ai_resource_list", ArrayList<String>()) ?: ArrayList<String>()
         req.uiFlag = bundle.getInt("download_ui_flag", 0)
         req.pendingIntent = bundle.getParcelable("pending_intent", null)
         req.name = bundle.getString("ai_name", "") ?: ""
         req.dialogTitle = bundle.getString("ai_dialog_title", "") ?: ""
         req.dialogMainContent = bundle.getString("ai_dialog_main_content", "") ?: ""
         req.progressTitle = bundle.getString("progress_title", "") ?: ""
         req.pauseTitle = bundle.getString("pause_title", "") ?: ""
         return req
      }

      @JvmStatic
      fun readMetaData(context: Context, key: String): String? {
         val ai = getApplicationInfo(context)
         // Any meta-data type is accepted and stringified, so a boolean true comes back as "true".
         val value = ai?.metaData?.get(key)
         if (value == null) {
            Log.i("a", "The name '" + key + "' is not defined in the manifest file's meta data.")
            return null
         }
         return value.toString()
      }

      /**
       * Looks up the downloads provider's application info, including its meta data.
       *
       * @param ctx The current application context.
       * @return The application info containing meta data, if it exists. Null otherwise.
       */
      private fun getApplicationInfo(ctx: Context): ApplicationInfo? {
         val packageManager = ctx.getPackageManager()

         var applicationInfo: ApplicationInfo? = null
         try {
            // Reads the meta data of com.android.providers.downloads rather than the caller's own
            // package; if that package is not installed, null is returned.
            applicationInfo = packageManager.getApplicationInfo(
               "com.android.providers.downloads",
               PackageManager.GET_META_DATA
            )
         } catch (e: PackageManager.NameNotFoundException) {
            Log.i("a", "Could not read the name in the manifest file." + e)
            return null
         }
         return applicationInfo
      }

      // Room's framework wrapper is internal to its library; this is the one place that wraps.
      @Suppress("INVISIBLE_REFERENCE", "INVISIBLE_MEMBER")
      @JvmStatic
      fun getOrCreateSupportDb(
         refHolder: OtMonitorDbManager,
         sqLiteDatabase: SQLiteDatabase,
      ): androidx.sqlite.db.SupportSQLiteDatabase {
         // The cast yields null when nothing has been cached in holder yet.
         val support = refHolder.holder as androidx.sqlite.db.framework.FrameworkSQLiteDatabase?
         // Reuse the cached wrapper only while it still wraps the same database.
         if (support != null && support.isDelegate(sqLiteDatabase)) {
            return support
         } else {
            val ns = androidx.sqlite.db.framework.FrameworkSQLiteDatabase(sqLiteDatabase)
            // Caching the new wrapper lets the next call with the same database return it instead
            // of wrapping again.
            refHolder.holder = ns
            return ns
         }
      }

      @JvmStatic
      fun loadFlags(context: Context) {
         if (!sConfigLoaded) {
            // String?.toBoolean is true only for "true" in any letter case, so an absent key
            // (null) or "1" gives false.
            sSupportVipAccelerate =
               readMetaData(context, "support_vip_accelerate").toBoolean()
            sSupportM3u8 = readMetaData(context, "support_m3u8").toBoolean()
            sSupportM3u8_2 = readMetaData(context, "support_m3u82").toBoolean()
            // Set only after all three reads, so a call in progress that throws leaves the flags
            // to be read again.
            sConfigLoaded = true
         }
      }


      // 定义一个volatile的布尔变量，用于标识隐私窗口的显示状态
      @JvmField
      @Volatile
      var isPrivacyWindowShowing = false

      /**
       * 启动隐私UI
       *
       * @param context 应用程序上下文
       * @param bundle  包含隐私UI参数的Bundle
       *
       * @return 如果隐私UI启动成功，则返回true；否则返回false
       */
      @JvmStatic
      fun startPrivacyUI(context: Context, bundle: Bundle): Boolean {
         // 如果隐私UI正在显示，则直接返回true
         if (isPrivacyWindowShowing) {
            Logger.debug("Permissions", "startPrivacyUI download in showing")
            // While the window flag is set, the call reports success without opening a second
            // screen.
            return true
         }
         // 将隐私UI场景添加到Bundle中
         bundle.putString("privacyScene", "download")
         // Any exception while building or starting the intent is logged and turned into false.
         return try {
            // 创建一个新的Intent，用于启动隐私UI
            val intent = Intent("com.xiaomi.aiservice.PRIVACY_STATEMENT")
            intent.addCategory("android.intent.category.DEFAULT")
            // NEW_TASK lets startActivity work when context is not an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // 将应用程序信息添加到Bundle中
            bundle.putAll(
                AppUtils.getAppInfo(context)
                    .toBundle()
            )
            // App info is merged after privacyScene, so its keys overwrite same-named keys the
            // caller put in bundle.
            intent.putExtras(bundle)
            // 启动隐私UI
            context.startActivity(intent)
            true
         } catch (e: Exception) {
            TextHelper.logToAiLog("requestPrivacy error. ", e.message, "AIQuery")
            false
         }
      }

      @JvmStatic
      fun checkCtaAgreed(): Boolean {
         val preferences = CtaPreferences.commonPrefs
         // Order of checks: aiservice_cta_switch equal to 1 wins at once. Otherwise a cached
         // cta_switch is used while its timestamp is within 86400000 ms. Otherwise the provider is
         // asked.
         val aiCtaSwitch = preferences.value.getInt("aiservice_cta_switch", -1)
         val isCtaSwitch = aiCtaSwitch == 1
         if (isCtaSwitch) {
            return true
         }

         val ctaSwitch = preferences.value.getInt("cta_switch", -1)
         // Example: cta_switch 0 saved one hour ago returns false without a provider call, while
         // the same value saved two days ago falls through to the provider. A missing timestamp
         // counts as 0 and so always falls through.
         if (ctaSwitch != -1 && (System.currentTimeMillis() - preferences.value.getLong(
               "cta_switch_time",
               0
            ) <= 86400000L)
         ) {
            return ctaSwitch == 1
         } else {
            val extra = SystemUtils.callProvider(
               AppUtils.getApp(), "check_cta_agreed",
               Bundle().apply { putInt("Capability", 100001) })

            var switchRet = -1
            // A missing or null reply leaves switchRet at -1, so nothing is stored and the result
            // is false.
            if (extra != null && extra.containsKey("check_cta_switch")) {
               switchRet = if (extra.getBoolean("check_cta_switch", false))
                  1 else 0
               Logger.info("MIAI", "getCtaStatus " + (switchRet != 0))
            }

            if (switchRet != -1) {
               // Both true and false provider answers are stored through CtaPreferences.
               CtaPreferences.setCtaSwitch(switchRet == 1)
               if (switchRet == 1) {
                  return true
               }
            }
            return false
         }
      }

      @JvmStatic
      fun mapUriToBuffer(context: Context, uri: Uri): MappedByteBuffer? {
         var ret: MappedByteBuffer? = null
         try {
            // The whole file is mapped read-only. The mapping stays usable after use closes the
            // stream and the descriptor, while a null descriptor or an IOException yields null.
            context.getContentResolver().openFileDescriptor(uri, "r", null).use { pfd ->
               if (pfd != null) {
                  val file = pfd.fileDescriptor
                  val fileInputStream = FileInputStream(file)
                  fileInputStream.use { input ->
                     val fileCh = input.channel
                     ret = fileCh.map(
                        FileChannel.MapMode.READ_ONLY,
                        0,
                        fileCh.size()
                     )
                  }
               }
            }
         } catch (e: IOException) {
            return null
         }
         return ret
      }

      @JvmField
      var sAppCallingDownLoad: String? = null

      @JvmField
      var sActiveTaskCount: Int = 0

      @JvmField
      @Volatile
      var sDownloadProgress = 0f

      @JvmStatic
      fun hasActiveTask(): Boolean {
         // && binds tighter than ||. Example: zero active tasks, progress 0.5 and a non-empty
         // sAppCallingDownLoad give true, while an empty name with zero tasks gives false.
         return sActiveTaskCount > 0 ||
             sDownloadProgress >= 0 && !TextUtils.isEmpty(sAppCallingDownLoad)
      }

      @JvmStatic
      fun logDebug(msg: String) {
         // Debug output appears only while hasActiveTask reports true.
         if (hasActiveTask()) {
            Log.d("AutoDensity", msg)
         }
      }
   }

   /**
    * The members below have no body here. Concrete subclasses supply completion, failure and the
    * Boolean-returning update operations.
    */
   abstract fun complete(value: MonitorConfigManager?)

   abstract fun failWith(exception: Throwable?)

   abstract fun casValue(state: Any?, expected: Any?, newValue: Any?): Boolean

   abstract fun casWaiters(state: Any?, updates: Any?): Boolean

   abstract fun casListeners(state: Any?, expected: Any?, updates: Any?): Boolean

   abstract fun putThread(waiter: Any?, newValue: Thread?)

   abstract fun putNext(waiter: Any?, newValue: Any?)
}
