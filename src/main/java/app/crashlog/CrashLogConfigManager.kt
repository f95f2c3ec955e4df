/*
 * Holds crash-log upload settings, and also acts as a window-insets listener and a database
 * connection, with the integer kind fixed at construction choosing the behavior. The secondary
 * constructors store their arguments in the untyped crashInfo and appId fields, and the methods
 * cast those fields back to the type their kind expects, so a method called on the wrong kind
 * fails with a cast exception. For crash logs, fetchRemoteLogConfig reads a remote config, and
 * checkAndUploadAsyn posts a TaskRunnable to the upload handler. checkAndUploadConfig validates
 * the JSON, matches it against crashInfo, records it through ChannelSender and uploads with the
 * shared UploadLogTaskManager.
 */
package app.crashlog

import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowInsetsCompat
import androidx.room.DatabaseConfiguration
import androidx.room.BinderQueueConnection
import bottomsheet.BottomSheetHolder
import app.channel.ChannelSender
import config.CrashLogConfig
import app.context.AppUtil
import app.config.AppConfig
import app.ai.format.TextHelper
import java.nio.channels.FileChannel
import java.util.HashMap
import java.util.HashSet
import java.util.concurrent.LinkedBlockingQueue
import kotlin.concurrent.withLock
import locking.DatabaseLock
import app.log.OneTrackUtil
import miuix.appcompat.app.BottomPaddingUpdate
import miuix.appcompat.app.GroupButtonsPanel
import miuix.pickerwidget.widget.TopPaddingUpdate
import org.json.JSONObject
import app.runtime.AppFlags
import crypto.Crypto
import solver.ArrayRow
import solver.SolverVariable
import sqlite.Connection
import sqlite.Statement
import app.tasks.TaskRunnable
import ui.RelativePadding
import androidx.appcompat.widget.ViewUtils
import app.util.FloatingActivityHelper
import app.util.UploadLogTaskManager

class CrashLogConfigManager : OnApplyWindowInsetsListener, Connection {
    // 由构造方式决定的实例类型，决定各方法的行为
    @JvmField
    val kind: Int
    /**
     * Depends on kind: the crash-type map (1), ArrayRow (7), AppFlags (3), RelativePadding (2),
     * GroupButtonsPanel (6) or a BinderQueueConnection (4, 5), and null for kind 0.
     */
    @JvmField
    var crashInfo: Any? = null
    /**
     * Depends on kind: the AppConfig (1), Connection (3), BottomSheetHolder (2), Context (6) or a
     * one-slot LinkedBlockingQueue (4, 5), and null for kind 0 and kind 7.
     */
    @JvmField
    var appId: Any? = null

    /**
     * Kind 1 starts with an empty map from crash type to digest set, which isCrashMatched and
     * isConfigValid read.
     */
    constructor(target: AppConfig?) : this(1) {
        this.appId = target
        this.crashInfo = HashMap<String, HashSet<String>>()
    }

    constructor(config: ArrayRow?) : this(7) {
        this.crashInfo = config
    }

    /**
     * Kind 3 serves createStatement, where crashInfo supplies the database flags and configuration
     * and appId keeps the given connection.
     */
    constructor(connection: AppFlags?, actual: Connection) : this(3) {
        this.crashInfo = connection
        this.appId = actual
    }

    /**
     * Kind 2 drives the bottom-sheet branch of onApplyWindowInsets, and cache holds the view's
     * base relative padding.
     */
    constructor(param: BottomSheetHolder?, cache: RelativePadding?) : this(2) {
        this.appId = param
        this.crashInfo = cache
    }

    /**
     * Kind 6 takes the else branch of onApplyWindowInsets, which reads the Context from appId.
     */
    constructor(callback: GroupButtonsPanel?, context: Context?) : this(6) {
        this.crashInfo = callback
        this.appId = context
    }

    /**
     * Only kinds 4 and 5 fill fields here, each with a one-slot queue and a BinderQueueConnection
     * built with 2 or 8 and this instance. Every other kind leaves both fields null until a
     * secondary constructor sets them.
     */
    constructor(type: Int) {
        this.kind = type
        when (type) {
            4 -> {
                this.appId = LinkedBlockingQueue<Any>(1)
                this.crashInfo = BinderQueueConnection(2, this)
            }
            5 -> {
                this.appId = LinkedBlockingQueue<Any>(1)
                this.crashInfo = BinderQueueConnection(8, this)
            }
        }
    }

    companion object {
        @JvmField
        var sOTLogConfigManager: CrashLogConfigManager? = null

        @JvmStatic
        fun getInstance(): CrashLogConfigManager {
            if (sOTLogConfigManager == null) {
                synchronized(CrashLogConfigManager::class.java) {
                    if (sOTLogConfigManager == null) {
                        sOTLogConfigManager = CrashLogConfigManager(0)
                    }
                }
            }
            return sOTLogConfigManager!!
        }

        @JvmStatic
        fun fetchRemoteLogConfig(manager: CrashLogConfigManager): String? {
            var cursor: Cursor? = null
            try {
                val appId = manager.appId as String?
                val remoteUri = Uri.parse("content://com.miui.analytics.OneTrackProvider/crashLogConfig")
                remoteUri.buildUpon().let {
                    it.appendQueryParameter("appId", appId)
                    it.appendQueryParameter("pkg", AppUtil.packageName)
                    // The sign parameter hashes the literal prefix, then the package name, then
                    // the app id, joined in that order; a null app id is joined as the text null.
                    it.appendQueryParameter("sign", Crypto.hash("crashLogConfig" + AppUtil.packageName + appId))
                    // A null safe context makes the !! throw, which the catch logs before the
                    // method returns null.
                    cursor = AppUtil.getSafeContext()!!.contentResolver.query(it.build(), null, null, null, null)
                    cursor?.let { result ->
                        if (result.moveToFirst()) {
                            // Returning from inside the let still runs the finally block, so the
                            // cursor is closed.
                            return result.getString(0)
                        }
                    }
                }
            } catch (e: Exception) {
                OneTrackUtil.logErrorWithThrowable("OTLogConfigManager", "fetchRemoteLogConfig error", e)
            } finally {
                OneTrackUtil.closeCursor(cursor)
            }
            return null
        }

        @JvmStatic
        fun checkAndUploadConfig(manager: CrashLogConfigManager, logConfig: JSONObject?) {
            try {
                // The opt getters return defaults instead of throwing: an empty string for missing
                // strings, and 0 for a missing taskId or dl.
                val appId = logConfig!!.optString("appId")
                val taskId = logConfig.optInt("taskId")
                val crashType = logConfig.optString("type")
                val dgt = logConfig.optString("dgt")
                val deadLine = logConfig.optLong("dl")
                OneTrackUtil.logWarn("OTLogConfigManager",
                    String.format("appId: %s, taskId: %d, type: %s, dgt: %s, deadline: %d", appId, taskId, crashType, dgt, deadLine))
                // taskId 0 and deadline 0 pass this check. A missing dl therefore reaches the
                // expiry check, where any current time above 0 rejects it.
                if (TextUtils.isEmpty(appId) || taskId < 0 || TextUtils.isEmpty(crashType) || TextUtils.isEmpty(dgt) || deadLine < 0) {
                    OneTrackUtil.logWarn("OTLogConfigManager",
                        String.format("Invalid config! appId: %s, taskId: %d, type: %s, dgt: %s, deadline: %d",
                            appId, taskId, crashType, dgt, deadLine))
                    return
                }
                // 如果时间戳超过 deadline 时间即认为配置过期
                val now = System.currentTimeMillis()
                // Compared in epoch milliseconds, a deadline equal to now still passes.
                if (now > deadLine) {
                    OneTrackUtil.logWarn("OTLogConfigManager", "The config has expired! deadline: $deadLine")
                    return
                }
                if (!manager.isCrashMatched(appId, crashType, dgt)) {
                    OneTrackUtil.logWarn("OTLogConfigManager",
                        "The config don't match crash! appId: $appId, type: $crashType, dgt: $dgt")
                    return
                }
                val crashLogConfig = CrashLogConfig().apply {
                    uploaded = false
                    this.appId = appId
                    this.taskId = taskId
                    this.type = crashType
                    this.dgt = dgt
                    this.deadline = deadLine
                }
                // Only an existing record already flagged uploaded stops the flow. An existing
                // record that is not uploaded is not inserted again, so a retry goes on to upload.
                val localLogConfig = ChannelSender.getInstance().findConfig(crashLogConfig)
                OneTrackUtil.logDebug("OTLogConfigManager", "localLogConfig: $localLogConfig")
                if (localLogConfig != null && localLogConfig.uploaded) {
                    OneTrackUtil.logWarn("OTLogConfigManager", "The config has uploaded logs, skip it!")
                    return
                } else {
                    if (localLogConfig == null) {
                        ChannelSender.getInstance().insertConfig(crashLogConfig)
                    }
                }
                // The task manager is created once. Each call sets this config's appId and taskId
                // on it before uploading.
                if (UploadLogTaskManager.instance == null) {
                    synchronized(UploadLogTaskManager::class.java) {
                        if (UploadLogTaskManager.instance == null) {
                            val taskManager = UploadLogTaskManager()
                            taskManager.builder = appId
                            taskManager.userId = taskId
                            UploadLogTaskManager.instance = taskManager
                        }
                    }
                }
                // If prepareUploadLog or doUpload throws, uploadSuccess stays false. That
                // exception is logged here rather than by the outer catch, so the result log below
                // still runs.
                var uploadSuccess = false
                val uploadLogTaskManager = UploadLogTaskManager.instance!!
                uploadLogTaskManager.builder = appId
                uploadLogTaskManager.userId = taskId
                try {
                    uploadLogTaskManager.prepareUploadLog()
                    uploadSuccess = uploadLogTaskManager.doUpload()
                } catch (e: Exception) {
                    OneTrackUtil.logErrorWithThrowable("UploadLogTaskManager", "uploadLog error: ", e)
                }
                OneTrackUtil.logDebug("OTLogConfigManager", "uploadSuccess: $uploadSuccess")
                if (uploadSuccess) {
                    // The stored config is updated only after a successful upload.
                    ChannelSender.getInstance().updateConfig(crashLogConfig)
                }
            } catch (e: Exception) {
                OneTrackUtil.logErrorWithThrowable("OTLogConfigManager", "checkAndUpload error, e:", e)
            }
        }
    }

    /**
     * Posts the upload work to the upload-log handler only when isConfigValid passes. The handler
     * is initialised before each post, and any throwable from init or post is logged with the
     * DbExecutor tag rather than propagated.
     */
    fun checkAndUploadAsyn(logConfig: JSONObject?) {
        OneTrackUtil.logDebug("OTLogConfigManager", "checkAndUploadAsyn")
        if (isConfigValid()) {
            val task = TaskRunnable(this, logConfig, 8, false)
            task.let {
                try {
                    FloatingActivityHelper.initUploadLogHandler()
                    FloatingActivityHelper.uploadLogHandler!!.post(it)
                } catch (e: Throwable) {
                    TextHelper.logThrowable(e, StringBuilder("execute error: "), "DbExecutor")
                }
            }
        }
    }

    /**
     * Kind 2 adjusts a bottom sheet's padding, margins and behavior fields from the insets. Every
     * other kind schedules a bottom-padding update on the GroupButtonsPanel. Both branches return
     * the insets unchanged, so nothing is consumed.
     */
    override fun onApplyWindowInsets(v: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        when (this.kind) {
            2 -> {
                // Insets are added to these base padding values, not to the view's current
                // padding, so repeated inset passes do not stack.
                val d = crashInfo as RelativePadding
                val n = d.start
                val p = d.top
                val q = d.end
                val r = d.bottom
                val k = appId as BottomSheetHolder
                val behavior = k.behavior
                val b0 = behavior.b0
                val view = k.view
                val n2 = behavior.n
                val impl = insets
                // In this mode only the bottom padding changes, and it grows only when n2 is set
                // and the type-8 bottom inset is positive.
                if (b0 == 1) {
                    var dimen = 0
                    if (n2) {
                        val f2 = impl.getInsets(8).bottom
                        if (f2 > 0) {
                            val usableHeight = miuix.core.util.WindowMetricsCache.getMetricsForConfig(view.context, null).size.y
                            val totalHeight = v.height + behavior.M
                            // Example: with an inset of 300, a usable height of 2000, and a view
                            // height of 1600 plus M of 200, the total is 1800. That leaves a gap
                            // of 200, so the padding grows by 100; when the gap already covers the
                            // inset, max clamps the growth to 0.
                            dimen = Math.max(0, f2 - (usableHeight - totalHeight))
                        }
                    }
                    v.setPaddingRelative(n, p, q, r + dimen)
                } else {
                    val bars = impl.getInsets(647)
                    val f = impl.getInsets(32)
                    behavior.t = bars.top
                    // The runnable is created once and reused. Removing its pending post first
                    // keeps at most one top-padding update queued, and it is posted only when t
                    // differs from u.
                    if (behavior.t != behavior.u) {
                        if (behavior.w0 == null) {
                            behavior.w0 = TopPaddingUpdate(view)
                        }
                        v.removeCallbacks(behavior.w0)
                        val w0 = behavior.w0
                        w0.topPadding = behavior.t
                        v.post(w0)
                    }
                    // Under RTL the left and right paddings take their bases from opposite sides,
                    // so the start base always lands on the leading edge.
                    val isRtl = ViewUtils.isLayoutRtl(v)
                    var t2 = v.paddingBottom
                    var s = v.paddingLeft
                    var v2 = v.paddingRight
                    // Without n2 the bottom padding keeps the view's current value and does not
                    // reset to the base.
                    if (n2) {
                        behavior.s = insets.systemWindowInsetBottom
                        t2 = behavior.s + r
                    }
                    if (behavior.o) {
                        s = if (isRtl) q else n
                        s += bars.left
                    }
                    if (behavior.p) {
                        v2 = if (!isRtl) q else n
                        v2 += bars.right
                    }
                    var z = false
                    // The cast throws if the view's layout params are not margin params.
                    val layoutParams = v.layoutParams as ViewGroup.MarginLayoutParams
                    if (behavior.q && layoutParams.leftMargin != bars.left) {
                        layoutParams.leftMargin = bars.left
                        z = true
                    }
                    if (behavior.r && layoutParams.rightMargin != bars.right) {
                        layoutParams.rightMargin = bars.right
                        z = true
                    }
                    // The params are reassigned only when a margin changed, which avoids an extra
                    // layout request.
                    if (z) {
                        v.layoutParams = layoutParams
                    }
                    v.setPadding(s, v.paddingTop, v2, t2)
                    val isEnabled = k.enabled
                    if (isEnabled) {
                        behavior.l = f.bottom
                    }
                    // u() runs when either n2 or the holder's enabled flag is set.
                    if (n2 || isEnabled) {
                        behavior.u()
                    }
                }
                return insets
            }
            else -> {
                // Converts 16dp to pixels with the Context in appId and reads the bottom of the
                // 519 inset. The BottomPaddingUpdate keeps the values from its first creation, and
                // later passes only post it again.
                val pX = miuix.core.util.DimensionUtils.dpToPx(appId as Context, 16.0f)
                val fR = insets.getInsets(519).bottom
                val g = crashInfo as GroupButtonsPanel
                if (g.h == null) {
                    g.h = BottomPaddingUpdate(v, pX, fR)
                }
                v.post(g.h)
                return insets
            }
        }
    }

    /**
     * Opens a statement for the named database while holding an in-process lock and, when enabled,
     * a process file lock, then hands the open to LockedDatabaseOpener. The name :memory: is
     * passed through as is, while other names are resolved to absolute paths through the
     * configuration's context.
     */
    override fun createStatement(fileName: String): Statement {
        val c = crashInfo as AppFlags
        val dbName = if (fileName != ":memory:") { (c.configuration as DatabaseConfiguration).context.getDatabasePath(fileName).absolutePath } else { fileName }
        // The process lock is requested only when neither noFileLock nor noProcessLock is set and
        // the database is not :memory:.
        return DatabaseLock(dbName, !c.noFileLock && !c.noProcessLock && (dbName != ":memory:")).run {
            val onLocked = androidx.room.LockedDatabaseOpener(c, this@CrashLogConfigManager, dbName)
            val onLockError = androidx.room.DatabaseLockFailure(dbName)
            this.lock.withLock {
                val processLock = this.processLock
                try {
                    processLock?.lock()
                } catch (e: Throwable) {
                    // 获取进程锁失败时交给 onLockError 处理
                    onLockError.invoke(e)
                    throw NullPointerException()
                }
                // The file channel is closed in finally, so it is released whether the opener
                // returns or throws. The channel field is cleared even if close throws.
                try {
                    onLocked.invoke() as Statement
                } finally {
                    if (processLock != null) {
                        val channel = processLock.channel as FileChannel?
                        if (channel != null) {
                            try {
                                channel.close()
                            } finally {
                                processLock.channel = null
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns true only when the stored app id equals appId and some key equals crashType with a
     * value that holds dgt. TextUtils.equals treats two nulls as equal. Example: with the map
     * {java: [a1, b2]}, the arguments java and b2 match, but java and c3 do not, and a null or
     * empty map gives false.
     */
    fun isCrashMatched(appId: String?, crashType: String?, dgt: String?): Boolean {
        if (!TextUtils.equals(this.appId as String?, appId)) {
            return false
        }
        // The crash types map to a set of digests, or to one digest when the caller gave strings.
        val crashInfo = crashInfo as HashMap<String, Any?>?
        if (crashInfo != null && crashInfo.isNotEmpty()) {
            OneTrackUtil.logDebug("OTLogConfigManager", "mCrashInfo: $crashInfo")
            for ((key, value) in crashInfo) {
                // A value that is neither a collection nor a string makes the fallback cast throw.
                if (TextUtils.equals(crashType, key) && ((value as? Collection<*>)?.contains(dgt) ?: TextUtils.equals(value as String?, dgt))) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * A remote crash-log config is fetched when the app id and the crash types to watch are known.
     */
    fun isFetchNeeded(): Boolean {
        // A null map, like an empty one, makes the safe-call comparison false.
        return !TextUtils.isEmpty(appId as String?) && (crashInfo as Map<*, *>?)?.isNotEmpty() == true
    }

    /**
     * Checks the app id, then the path value, then the crash map, in that order. Each failing
     * check logs which item was missing and returns false.
     */
    fun isConfigValid(): Boolean {
        if (TextUtils.isEmpty(appId as String?)) {
            OneTrackUtil.logDebug("OTLogConfigManager", "mAppId is null, skip it!")
            return false
        }
        val fIlePath = null
        if (TextUtils.isEmpty(fIlePath)) {
            OneTrackUtil.logDebug("OTLogConfigManager", "mLogDirPath is null, skip it!")
            return false
        }
        val crashInfo = crashInfo as HashMap<String, HashSet<String>>?
        if (crashInfo != null && crashInfo.isNotEmpty()) {
            return true
        }
        OneTrackUtil.logDebug("OTLogConfigManager", "mCrashInfo is empty, skip it!")
        return false
    }

    /**
     * Kind 7 prints the coefficients of the SolverVariable in appId inside brackets, followed by
     * appId itself; a null appId gives [ ] null. Other kinds use the default Object string.
     */
    override fun toString(): String {
        when (this.kind) {
            7 -> {
                val pool = appId as SolverVariable?
                var str = "[ "
                if (pool != null) {
                    // The range 0..8 is inclusive, so nine coefficients are read, and the array
                    // needs at least nine entries.
                    for (i in 0..8) {
                        str += pool.coefficients[i].toString() + " "
                    }
                }
                return "$str] $appId"
            }
            else -> return super.toString()
        }
    }
}
