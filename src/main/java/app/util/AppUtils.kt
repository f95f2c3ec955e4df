/*
 * Holds an abstract base for statement work plus static helpers shared across the app.
 * runWithConnection prepares a statement under the subclass's getKey(), passes it to execute to
 * bind the value, then steps it once. The companion turns stack traces into a normalized MD5
 * fingerprint, fills and caches the shared AppInfo.DEFAULT record, and maps the launch environment
 * and single-bit flags to small integers. It also queues background jobs with JobScheduler; the
 * three scheduling methods each build constraints, skip when a pending job already uses the id,
 * then schedule and log any failure instead of throwing.
 */
package app.util

import ai.runtime.Logger
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.net.NetworkCapabilities.TRANSPORT_CELLULAR
import android.net.NetworkCapabilities.TRANSPORT_WIFI
import android.net.NetworkRequest
import app.ai.format.TextHelper
import app.ai.track.AppInfo
import com.xiaomi.aiservice.base.BaseApp
import device.ModeFlags
import miuix.appcompat.app.AppCompatActivity
import miuix.core.util.ViewEffectUtils
import sqlite.Cursor2
import sqlite.Statement
import java.io.UnsupportedEncodingException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

/**
 * Subclasses supply the context, the statement key and how a value is bound; runWithConnection
 * drives them in a fixed order.
 */
abstract class AppUtils {
    abstract fun getContext(): Context

    abstract fun getKey(): String

    /**
     * Called with a freshly prepared object and a value that is never null, before the object is
     * stepped.
     */
    abstract fun execute(db: Cursor2, value: Any)

    /**
     * A null value returns at once, so nothing is prepared. Otherwise the use block closes the
     * prepared object even when execute or moveToNext throws.
     */
    open fun runWithConnection(connection: Statement,  value: Any?) {
        if (value == null) {
            return
        }

        val key = getKey()
        connection.prepare(key).use { db ->
            execute(db, value)
            db.moveToNext()
        }
    }

    companion object {
        /**
         * Normalizes up to the first 20 lines of a trace so that runs differing only in line
         * numbers, sizes, addresses or counts give the same digest. The result is a 32-character
         * lowercase hex MD5 string.
         */
        @JvmStatic
        fun hashStackTrace(stackTrace: String): String {
            // Dropping tabs keeps indentation from changing the hash.
            val text = stackTrace.replace(Regex("\\t"),"")
            val parts = text.split(Regex("\\n"))
            // like Java's String.split: trailing empty lines are dropped unless nothing matched
            val array = (if (parts.size > 1) parts.dropLastWhile { it.isEmpty() } else parts).toTypedArray()
            val sb = StringBuilder()
            // Lines past the twentieth are neither masked nor hashed.
            val extracted = minOf(array.size, 20)
            // mask line numbers, sizes and hash codes so that equal traces hash alike
            for (i in 0..<extracted) {
                // The first pass keeps a label such as "java:" and swaps the digits after it for
                // XX, so "Foo.java:42" becomes "Foo.java:XX". The second turns hex addresses and
                // hash codes into XX. The third removes every remaining run of digits along with
                // any directly following B, K, M or comma characters.
                array[i] = array[i].replace(Regex("((java:)|(length=)|(index=)|(Index:)|(Size:))\\d+"), "$1XX"
                ).replace(Regex("\\$[0-9a-fA-F]{1,10}@[0-9a-fA-F]{1,10}|@[0-9a-fA-F]{1,10}|0x[0-9a-fA-F]{1,10}"), "XX"
                ).replace(Regex("\\d+[B,KB,MB]*"), "")
            }
            for (i in 0..<extracted) {
                // A "... N more" line ends the trace body; it and the lines after it are left out
                // of the hash.
                if (array[i].contains("...") && array[i].contains("more")) {
                    break
                }
                sb.append(array[i])
                sb.append('\n')
            }
            val stacks = sb.toString()
            val mdBytes: ByteArray
            try {
                val md = MessageDigest.getInstance("MD5")
                // Every hashed line, the last included, ends with a newline, so the digest input
                // never depends on how the trace itself ended.
                mdBytes = md.digest(stacks.toByteArray(charset("UTF-8")))
            } catch (e: NoSuchAlgorithmException) {
                throw RuntimeException("NoSuchAlgorithmException", e)
            } catch (e: UnsupportedEncodingException) {
                throw RuntimeException("UnsupportedEncodingException", e)
            }
            val hex = StringBuilder(mdBytes.size * 2)
            val i = mdBytes.iterator()

            while (i.hasNext()) {
                val b = i.next().toInt()
                // Masking to 0..255 undoes sign extension, and values below 16 get a leading zero
                // so each byte is two hex digits; byte -3 gives "fd" and byte 5 gives "05".
                val j = b and 255
                if (j < 16) {
                    hex.append("0")
                }
                hex.append(Integer.toHexString(j))
            }
            val stackHash = hex.toString()
            return stackHash
        }

        /**
         * After the first call this returns the cached AppInfo.DEFAULT without reading the package
         * again, so later changes to the package are not picked up.
         */
        @JvmStatic
        fun getAppInfo(context: Context): AppInfo {
            if (AppInfo.initialized) {
                return AppInfo.DEFAULT
            }
            var pkgInfo = context.packageManager.getPackageInfo(context.packageName, 0)

            AppInfo.DEFAULT.packageName = context.packageName
            // A missing version name or missing metadata entry is stored as an empty string, never
            // null.
            AppInfo.DEFAULT.appVersionName = if (pkgInfo.versionName != null) pkgInfo.versionName else ""
            AppInfo.DEFAULT.appVersionCode = pkgInfo.longVersionCode
            AppInfo.DEFAULT.aiAppCode = FloatingActivityHelper.getMetadata(context, context.packageName, "ai_app_code") ?: ""
            AppInfo.DEFAULT.aiProductCode = FloatingActivityHelper.getMetadata(context, context.packageName, "ai_product_code") ?: ""
            AppInfo.DEFAULT.aiAppSignature = FloatingActivityHelper.getAppSignature(context)

            // The flag is set only after every field is filled, so a call that throws partway
            // leaves it false and the next call tries again.
            AppInfo.initialized = true
            return AppInfo.DEFAULT
        }

        @JvmStatic
        fun getLaunchMode(activity: AppCompatActivity): Int {
            // Split-screen or freeform gives 2, a pad gives 1, everything else gives 0; when the
            // intent carries the flag checked here, the result is always 0.
            val hasFlag = ViewEffectUtils.hasMiuiFlag(activity.intent)
            if (!hasFlag && (ModeFlags.isSplitScreen || ModeFlags.isFreeform)) {
                return 2
            }
            if (!hasFlag && ModeFlags.isPad) {
                return 1
            }
            return 0
        }

        /**
         * Throws NullPointerException when BaseApp.instance has not been set yet.
         */
        @JvmStatic
        fun getApp(): BaseApp {

            return BaseApp.instance!!
        }

        /**
         * Returns the bit position of a single-bit flag from 1 to 512, for example 8 gives 3.
         * Zero, combined bits such as 3 and values above 512 throw IllegalArgumentException.
         */
        @JvmStatic
        fun flagToIndex(flag: Int): Int {
            return when (flag) {
                1 -> 0
                2 -> 1
                4 -> 2
                8 -> 3
                16 -> 4
                32 -> 5
                64 -> 6
                128 -> 7
                256 -> 8
                512 -> 9
                else -> throw IllegalArgumentException(StringBuilder().append("type needs to be >= FIRST and <= LAST, type=").append(flag).toString() as String)
            }
        }

        /**
         * Download jobs wait for at least delay milliseconds and then need Wi-Fi, charging, no low
         * battery or storage, and an idle device.
         */
        @JvmStatic
        fun scheduleDownloadJob(id: Int, delay: Long, deadline: Long, context: Context) {
            val job = context.getSystemService<JobScheduler>(JobScheduler::class.java)
            val jobInfo = JobInfo.Builder(id, ComponentName(context, "com.xiaomi.aiservice.AIJobService"))
                .setMinimumLatency(delay)
                .setRequiredNetwork(NetworkRequest.Builder().addTransportType(TRANSPORT_WIFI).build())
                .setRequiresCharging(true)
                .setRequiresBatteryNotLow(true)
                .setRequiresStorageNotLow(true)
                .setRequiresDeviceIdle(true)
            // A deadline is set only when it is later than the delay; with delay 60000 and
            // deadline 30000 the job has no deadline and waits for its constraints.
            if (deadline > delay) {
                jobInfo.setOverrideDeadline(deadline)
            }
            // Persisting across reboot is enabled only when the boot permission is held; without
            // it the job is still scheduled, but not persisted.
            if ((context.checkSelfPermission("android.permission.RECEIVE_BOOT_COMPLETED") as Int) == PackageManager.PERMISSION_GRANTED) {
                jobInfo.setPersisted(true)
            } else {
                Logger.error("JobUtil","scheduleDownloadJob no permission RECEIVE_BOOT_COMPLETED")
            }

            val build = jobInfo.build()
            // Walks the pending jobs until one has the same id; the loop leaves e null only when
            // the list runs out without a match.
            val queueJobs = job!!.allPendingJobs
            // look for a pending job with the same id
            val iterator = queueJobs.iterator()
            var e: JobInfo? = null
            do {
                if (!iterator.hasNext()) {
                    e = null
                    break
                }
                e = iterator.next()
            }
            while (e?.id != id)
            // An existing job with this id is left as it is, so new delay or deadline values do
            // not replace it.
            if (e != null) {
                Logger.info("JobUtil","scheduleDownloadJob $id exist")
                return
            }
            try {
                Logger.info("JobUtil","scheduleDownloadJob $id $delay")
                // Errors from schedule are logged and swallowed, so callers cannot tell whether
                // the job was queued.
                job.schedule(build)
            } catch (e: Throwable) {
                TextHelper.logToAiLog("scheduleDownloadJob err. ", e.message, "JobUtil")
                return
            }
        }

        /**
         * Uninstall jobs only need the minimum delay and a battery that is not low; there is no
         * network, charging or idle constraint and no persistence.
         */
        @JvmStatic
        fun scheduleUninstallJob(id: Int, delay: Long, deadline: Long, context: Context) {
            val job = context.getSystemService<JobScheduler>(JobScheduler::class.java)
            val jobInfo = JobInfo.Builder(id, ComponentName(context, "com.xiaomi.aiservice.AIJobService"))
                .setMinimumLatency(delay)
                .setRequiresBatteryNotLow(true)
            if (deadline > delay) {
                jobInfo.setOverrideDeadline(deadline)
            }
            val build = jobInfo.build()
            val queueJobs = job!!.allPendingJobs
            // look for a pending job with the same id
            val iterator = queueJobs.iterator()
            var e: JobInfo? = null
            do {
                if (!iterator.hasNext()) {
                    e = null
                    break
                }
                e = iterator.next()
            }
            while (e?.id != id)
            if (e != null) {
                Logger.info("JobUtil","scheduleUninstallJob $id exist")
                return
            }
            try {
                Logger.info("JobUtil","scheduleUninstallJob $id $delay")
                job.schedule(build)
            } catch (e: Throwable) {
                TextHelper.logToAiLog("scheduleUninstallJob err. ", e.message, "JobUtil")
                return
            }
        }

        /**
         * Update jobs accept Wi-Fi or cellular, with no power, storage or idle constraints and no
         * persistence.
         */
        @JvmStatic
        fun scheduleUpdateJob(id: Int, delay: Long, deadline: Long, context: Context) {
            val job = context.getSystemService<JobScheduler>(JobScheduler::class.java)
            val jobInfo = JobInfo.Builder(id, ComponentName(context, "com.xiaomi.aiservice.AIJobService"))
                .setMinimumLatency(delay)
                .setRequiredNetwork(NetworkRequest.Builder().addTransportType(TRANSPORT_WIFI).addTransportType(TRANSPORT_CELLULAR).build())
            if (deadline > delay) {
                jobInfo.setOverrideDeadline(deadline)
            }
            val build = jobInfo.build()
            val queueJobs = job!!.allPendingJobs
            // look for a pending job with the same id
            val iterator = queueJobs.iterator()
            var e: JobInfo? = null
            do {
                if (!iterator.hasNext()) {
                    e = null
                    break
                }
                e = iterator.next()
            }
            while (e?.id != id)
            if (e != null) {
                Logger.info("JobUtil","scheduleUpdateJob $id exist")
                return
            }
            try {
                Logger.info("JobUtil","scheduleUpdateJob $id $delay")
                job.schedule(build)
            } catch (e: Throwable) {
                TextHelper.logToAiLog("scheduleUpdateJob err. ", e.message, "JobUtil")
                return
            }
        }
    }
}
