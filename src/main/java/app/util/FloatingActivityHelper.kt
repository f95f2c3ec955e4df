/*
 * Collects static helpers for hashing, unzipping, copying, sizing and deleting files, normalising
 * native crash traces, checking runtime permissions together with their app ops, and reading
 * package metadata and signing certificates, next to an abstract contract for floating-window
 * behaviour. The helpers keep little state: tsbDetected caches the result of detectTsb, which
 * probes the path built by getTaiyiDir, and uploadLogHandler holds a background handler that
 * initUploadLogHandler creates and quitUploadLogLooper tears down. copyLargeFile prepares the
 * destination and hands both streams to transferChannel for a chunked channel copy. The abstract
 * members are left entirely to subclasses; no static helper calls them.
 */
package app.util

import ai.runtime.Logger
import android.app.AppOpsManager
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Rect
import android.os.Binder
import android.os.Handler
import android.os.HandlerThread
import android.os.Process
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.activity.OnBackPressedDispatcherOwner
import androidx.recyclerview.widget.OrientationHelper
import androidx.recyclerview.widget.RecyclerView
import app.ai.format.TextHelper
import app.util.Base64Util
import app.context.AppUtil
import app.log.OneTrackUtil
import com.xiaomi.taiyi.sdk.base.utils.SdkLog
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.security.MessageDigest
import java.util.regex.Pattern
import miuix.appcompat.app.AppCompatActivity
import miuix.appcompat.app.floatingactivity.SlideAnimationHooks
import miuix.appcompat.app.floatingactivity.FloatingActivityListener

/**
 * Subclasses supply every abstract member below; the companion helpers work without an instance.
 */
abstract class FloatingActivityHelper : SlideAnimationHooks {

    constructor()

    constructor(layoutManager: RecyclerView.LayoutManager?) {
        // Scratch rect, not retained
        Rect()
    }

    companion object {
        /**
         * Null means the directory has not been probed yet; once set, detectTsb returns it without
         * touching the disk, including a false recorded after a failed probe.
         */
        @JvmField var tsbDetected: Boolean? = null
        /**
         * Non-null only between initUploadLogHandler and quitUploadLogLooper; it posts to the
         * looper of a dedicated HandlerThread.
         */
        @JvmField var uploadLogHandler: Handler? = null
        @JvmField var enabled: Boolean = false

        @JvmStatic
        fun getFileSha256(filePath: String): String {
            val file = File(filePath)
            // A missing file yields an empty string instead of an exception, but read errors on an
            // existing file still throw.
            if (!file.exists()) {
                return ""
            } else {
                val digest = MessageDigest.getInstance("SHA-256")
                val sb = StringBuilder()
                // Files of 100 MiB or more read through a 64 KiB buffer, smaller ones through 8
                // KiB; the choice changes only speed, never the digest.
                val bufferSize = if (file.length() >= 100 * 1024 * 1024) {
                    65536 // 64KB
                } else {
                    8192 // 8KB
                }
                FileInputStream(file).use { fis ->
                    val buffer = ByteArray(bufferSize)

                    var bytesRead: Int
                    while (fis.read(buffer).also { bytesRead = it } != -1) {
                        digest.update(buffer, 0, bytesRead)
                    }
                    val digestBytes = digest.digest()
                    // SHA-256 gives 32 bytes, so the result is always 64 lowercase hex characters;
                    // %02x prints a negative byte such as -1 as "ff".
                    for (b in digestBytes) {
                        sb.append(String.format("%02x", b))
                    }
                }
                return sb.toString()
            }
        }

        @JvmStatic
        @Throws(IOException::class)
        fun unzipFile(zipFilePath: String, destinationPath: String) {
            val destinationFolder = File(destinationPath)
            if (!destinationFolder.exists()) {
                destinationFolder.mkdirs()
            }
            // The canonical form resolves ".." and symbolic links, so comparing canonical paths
            // catches entries that escape the destination.
            val destinationRoot = destinationFolder.canonicalFile.toPath()
            val zipFile = java.util.zip.ZipFile(zipFilePath, java.nio.charset.StandardCharsets.UTF_8)
            try {
                val entries = zipFile.entries()
                while (entries.hasMoreElements()) {
                    val entry = entries.nextElement()
                    val entryName = entry.name
                    val entryFile = File(destinationFolder, entryName)
                    // An entry named "../x" resolves outside the root and aborts the whole
                    // extraction; files written for earlier entries stay on disk.
                    if (!entryFile.canonicalFile.toPath().startsWith(destinationRoot)) {
                        throw IOException("Zip entry is outside of the target dir: $entryName")
                    }
                    val parentDir = entryFile.parentFile
                    if (parentDir != null && !parentDir.exists()) {
                        parentDir.mkdirs()
                    }
                    if (!entry.isDirectory) {
                        // An existing file at the target is deleted first, so extraction replaces
                        // old content rather than failing.
                        if (entryFile.exists()) {
                            entryFile.delete()
                        }
                        zipFile.getInputStream(entry).use { inputStream ->
                            FileOutputStream(entryFile).use { outputStream ->
                                val bufferSize = if (entry.size >= 64 * 1024 * 1024) {
                                    65536 // 64KB
                                } else {
                                    8192 // 8KB
                                }
                                val buffer = ByteArray(bufferSize)
                                var bytesRead: Int
                                while (inputStream.read(buffer).also { bytesRead = it } != -1) {
                                    outputStream.write(buffer, 0, bytesRead)
                                }
                            }
                        }
                    }
                }
            } finally {
                // Runs on both success and the escape exception, so the archive handle is always
                // released.
                zipFile.close()
            }
        }

        @JvmStatic
        fun parseNativeException(nativeEvent: HashMap<String, String>): String {
            // The map must contain "stack_trace", otherwise the !! throws; the trace is split into
            // one element per line.
            val lines = Pattern.compile("\\n").split(nativeEvent["stack_trace"]!!)
            val lineCount = lines.size
            val sb = StringBuilder()
            val abortMsg = nativeEvent["abort_msg"]
            val packageName = nativeEvent["package_name"]
            if (packageName != null && !packageName.isEmpty()) {
                sb.append(packageName)
            }
            for (i in 0 until lineCount) {
                var line = lines[i]
                // For another package's path the segment after "/data/app/" up to the first slash
                // is dropped, e.g. "/data/app/~~abc/com.other-1/lib.so" becomes
                // "/data/app/com.other-1/lib.so".
                val dataAppIndex = line.indexOf("/data/app/")
                if (dataAppIndex != -1) {
                    val prefix = line.substring(0, dataAppIndex + "/data/app/".length)
                    val rest = line.substring(dataAppIndex + "/data/app/".length)
                    if (!rest.startsWith(AppUtil.packageName.orEmpty())) {
                        val slashIndex = rest.indexOf("/")
                        if (slashIndex != -1) {
                            line = TextHelper.concatStrings(prefix, rest.substring(slashIndex + 1))
                        }
                    }
                }
                lines[i] = line
                // For this app's own path the suffix between the package name and the next slash
                // is removed, e.g. "/data/app/<pkg>-XYZ/base.apk" becomes
                // "/data/app/<pkg>/base.apk".
                val appPathIndex = line.indexOf("/data/app/${AppUtil.packageName}")
                if (appPathIndex != -1) {
                    val prefix = line.substring(0, appPathIndex + "/data/app/${AppUtil.packageName}".length)
                    val rest = line.substring(appPathIndex + "/data/app/${AppUtil.packageName}".length)
                    val slashIndex = rest.indexOf("/")
                    if (slashIndex != -1) {
                        line = TextHelper.concatStrings(prefix, rest.substring(slashIndex))
                    }
                }
                lines[i] = line
                // Frame numbers, pc addresses, BuildIds and every digit are stripped, so "#05 pc
                // 0001a2b3 /system/lib64/libc.so (abort+164)" becomes "/system/lib/libc.so
                // (abort+)" and the same crash produces the same text on any device.
                val cleaned = line.replace(Regex(" *#\\d+ pc [0-f]{1,16} "), "")
                    .replace(Regex("offset 0x[0-f]{1,16}"), "offset XX")
                    .replace(Regex("BuildId: [0-f]{32,}"), "")
                    .replace(Regex("\\d+"), "")
                sb.append(cleaned).append("\n")
            }
            if (abortMsg != null && !abortMsg.isEmpty()) {
                // The abort message also loses hex values of up to ten digits and is followed by
                // the package name again.
                sb.append(abortMsg.replace(Regex(" *#\\d+ pc [0-f]{1,16} "), "")
                    .replace(Regex("0x[0-9a-fA-F]{1,10}"), "")
                    .replace(Regex("offset 0x[0-f]{1,16}"), "offset XX")
                    .replace(Regex("\\d+"), ""))
                sb.append("\n").append(nativeEvent["package_name"])
            }
            val source = sb.toString()
            // The plain text is logged before encoding, so the debug log shows what the Base64
            // value contains.
            OneTrackUtil.logDebug("NativeExceptionParser", "source: $source")
            // Non-empty text is returned Base64-encoded; empty text yields an empty string.
            if (source.isNotEmpty()) {
                return Base64Util.encode(source)
            } else {
                return ""
            }
        }

        @JvmStatic
        fun quitUploadLogLooper() {
            try {
                val handler = uploadLogHandler
                if (handler != null) {
                    // Pending work is cleared before quitting, so nothing queued through this
                    // handler runs afterwards; nulling the field lets initUploadLogHandler start a
                    // fresh thread later.
                    handler.removeCallbacksAndMessages(null)
                    uploadLogHandler!!.looper.quitSafely()
                    uploadLogHandler = null
                }
            } catch (t: Throwable) {
                // Any failure is logged and swallowed, so callers never see an exception from
                // shutdown.
                TextHelper.logThrowable(t, StringBuilder("quit error: "), "DbExecutor")
            }
        }

        @JvmStatic
        fun initUploadLogHandler() {
            // Double-checked under the class lock: the inner check stops two racing callers from
            // each starting a thread.
            if (uploadLogHandler == null) {
                synchronized(app.util.FloatingActivityHelper::class.java) {
                    if (uploadLogHandler == null) {
                        val thread = HandlerThread("onetrack_upload_log_thread")
                        thread.start()
                        uploadLogHandler = Handler(thread.looper)
                    }
                }
            }
        }

        @JvmStatic
        fun checkPermissionAndOp(context: Context, permission: String): Int {
            val myPid = Process.myPid()
            val myUid = Process.myUid()
            var packageName: String? = context.packageName
            // Denied at the permission level returns -1 before app ops are consulted.
            if (context.checkPermission(permission, myPid, myUid) == -1) {
                return -1
            }
            val opString = AppOpsManager.permissionToOp(permission)
            // A permission with no associated app op is granted by the permission check alone.
            if (opString == null) {
                return 0
            }
            if (packageName == null) {
                // Without a package name the first package sharing this uid stands in; a uid with
                // no packages counts as denied.
                val pkgs = context.packageManager.getPackagesForUid(myUid)
                if (pkgs == null || pkgs.size <= 0) {
                    return -1
                }
                packageName = pkgs[0]
            }
            var update = false
            // Decides between checking the op for this process and noting it as a proxy for
            // another package.
            if (Process.myUid() == myUid && context.packageName == packageName) {
                update = true
            }
            var mode: Int
            val appOps = context.getSystemService(AppOpsManager::class.java)
            if (update) {
                // Both the calling uid and this uid with its op package name must be allowed; a
                // missing AppOpsManager reads as MODE_IGNORED and ends as -2.
                mode = appOps?.checkOpNoThrow(opString, Binder.getCallingUid(), packageName) ?: AppOpsManager.MODE_IGNORED
                if (mode == AppOpsManager.MODE_ALLOWED) {
                    mode = appOps?.checkOpNoThrow(opString, myUid, context.opPackageName) ?: AppOpsManager.MODE_IGNORED
                }
            } else {
                // The proxy path records the op access as well as checking it.
                mode = appOps!!.noteProxyOpNoThrow(opString, packageName)
            }
            // Result codes: 0 granted, -1 permission denied, -2 op not allowed.
            return if (mode != AppOpsManager.MODE_ALLOWED) {
                -2
            } else {
                0
            }
        }

        @JvmStatic
        @Throws(IOException::class)
        fun copyFile(srcFile: String, dstFile: String) {
            val src = File(srcFile)
            // Sources of 64 MiB or more copy through a 64 KiB buffer, smaller ones through 8 KiB.
            val bufferSize = if (src.length() >= 64 * 1024 * 1024) {
                65536 // 64KB
            } else {
                8192 // 8KB
            }
            // With overwrite false, an existing destination makes copyTo throw
            // FileAlreadyExistsException, and a missing source throws NoSuchFileException.
            src.copyTo(File(dstFile), overwrite = false, bufferSize = bufferSize)
        }

        @JvmStatic
        @Throws(IOException::class)
        fun transferChannel(src: FileInputStream, dst: FileOutputStream) {
            val srcChannel = src.channel
            srcChannel.use { sc ->
                dst.channel.use { dc ->
                    val fileSize = sc.size()
                    // Chunk size grows with the file: a 300 MiB file uses 128 MiB chunks,
                    // transferring 128, 128 and then 44 MiB.
                    val chunkSize: Long = when {
                        fileSize >= (1024L * 1024L * 1024L) -> 512L * 1024L * 1024L      // 512MB
                        fileSize >= (512L * 1024L * 1024L)  -> 256L * 1024L * 1024L      // 256MB
                        fileSize >= (256L * 1024L * 1024L)  -> 128L * 1024L * 1024L      // 128MB
                        else                                -> 64L * 1024L * 1024L       // 64MB
                    }
                    var position = 0L
                    while (position < fileSize) {
                        val count = minOf(chunkSize, fileSize - position)
                        // transferTo may move fewer bytes than requested, so the position advances
                        // by the actual count and the loop asks again.
                        val bytesTransferred = sc.transferTo(position, count, dc)
                        position += bytesTransferred
                    }
                }
            }
        }

        @JvmStatic
        fun copyLargeFile(srcFile: String, dstFile: String): Boolean {
            try {
                val dstParent = File(dstFile).parentFile
                // Missing parent directories are created first; FileOutputStream then truncates
                // any existing destination.
                if (dstParent != null && !dstParent.exists()) {
                    File(dstFile).parentFile?.mkdirs()
                }
                FileInputStream(srcFile).use { srcStream ->
                    FileOutputStream(File(dstFile)).use { dstStream ->
                        transferChannel(srcStream, dstStream)
                    }
                }
                // Only IOException is caught; other exceptions reach the caller.
                return true
            } catch (e: java.io.IOException) {
                // An IOException is logged and the copy reported as failed.
                TextHelper.logToAiLog("copyLargeFile src IOException! ", e.message, "FileUtil")
                return false
            }
        }

        @JvmStatic
        fun createByOrientation(
            layoutManager: RecyclerView.LayoutManager?,
            orientation: Int
        ): OrientationHelper {
            return when (orientation) {
                // 0 and 1 are RecyclerView's horizontal and vertical orientations; any other value
                // throws.
                0, 1 -> OrientationHelper.createOrientationHelper(layoutManager, orientation)
                else -> throw IllegalArgumentException("invalid orientation")
            }
        }

        @JvmStatic
        fun deleteRecursively(path: String): Boolean {
            try {
                val file = File(path)
                // A path that does not exist counts as already deleted.
                if (!file.exists()) {
                    return true
                }
                if (file.isFile) {
                    return file.delete()
                }
                // Children go first because File.delete fails on a non-empty directory; the first
                // child that cannot be deleted stops the walk and leaves the rest in place.
                file.listFiles()?.forEach { child ->
                    if (!deleteRecursively(child.absolutePath)) {
                        return false
                    }
                }
                return file.delete()
            } catch (t: Throwable) {
                Logger.debug("FileUtil", "delete file error: $path. ${t.message}")
                return false
            }
        }

        @JvmStatic
        fun detectTsb(context: Context): Boolean {
            if (tsbDetected != null) return tsbDetected!!
            var flag = false
            try {
                // Only the existence of the directory decides; a failure to resolve the path
                // leaves the result false, and that false is cached as well.
                flag = File(getTaiyiDir(context)).exists()
            } catch (e: Exception) {
                TextHelper.logWarning("detectTSB failed. ", e.message, "AIUtils")
            }
            tsbDetected = flag
            return flag
        }

        @JvmStatic
        fun getTotalSize(path: String): Long {
            var sum = 0L
            try {
                val file = File(path)
                // A file returns its length; a missing path is neither a file nor listable, so it
                // sums to 0.
                if (file.isFile) {
                    return file.length()
                }
                file.listFiles()?.forEach { child ->
                    sum += getTotalSize(child.absolutePath)
                }
                return sum
            } catch (t: Throwable) {
                Logger.debug("FileUtil", "fileSize error: $path. ${t.message}")
                return sum
            }
        }

        /**
         * View.setTag(int, Object) accepts only application resource ids as keys; other keys throw
         * IllegalArgumentException.
         */
        @JvmStatic
        fun setBackPressedOwner(view: View, onBackPressedDispatcherOwner: OnBackPressedDispatcherOwner) {
            // Tag id holding the back-pressed dispatcher owner
            view.setTag(2131362332, onBackPressedDispatcherOwner)
        }

        @JvmStatic
        fun getMetadata(context: Context, packageName: String, key: String): String? {
            try {
                // An unknown package throws and yields null, while a key absent from the meta-data
                // yields an empty string.
                val appInfo = context.packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA)
                // When the app has no meta-data bundle the resulting exception also yields null.
                val value = appInfo.metaData.get(key)
                return (value ?: "").toString()
            } catch (e: Exception) {
                SdkLog.w("AIUtils", "getMetadata failed: $packageName -> $key. ${e.message}")
                return null
            }
        }

        @JvmStatic
        fun getAppSignature(context: Context): String {
            try {
                val packageInfo = context.packageManager.getPackageInfo(
                    context.packageName, PackageManager.GET_SIGNING_CERTIFICATES
                )
                val signingInfo = packageInfo.signingInfo ?: return ""
                // Multiple signers use the current APK signers; a single signer uses its
                // signing-certificate history.
                val signingCerts = if (signingInfo.hasMultipleSigners()) {
                    signingInfo.getApkContentsSigners()
                } else {
                    signingInfo.getSigningCertificateHistory()
                }
                // An empty or absent certificate list yields an empty string, as does any
                // exception below.
                val firstSigner = signingCerts?.firstOrNull() ?: return ""
                val sha256 = java.security.MessageDigest.getInstance("SHA-256")
                // The first certificate's encoded bytes are hashed into 64 lowercase hex
                // characters.
                val hash = sha256.digest(firstSigner.toByteArray())
                val sb = StringBuilder()
                for (b in hash) {
                    sb.append(String.format("%02x", b))
                }
                return sb.toString()
            } catch (e: Exception) {
                SdkLog.w("AIUtils", "getAppSignature failed. ${e.message}")
                return ""
            }
        }

        @JvmStatic
        fun getTaiyiDir(context: Context): String {
            var targetContext = context
            // A device-protected context is used so the directory resolves to storage that is
            // available before the user unlocks the device.
            if (!context.isDeviceProtectedStorage) {
                targetContext = context.createDeviceProtectedStorageContext()
            }
            // When running inside the owning package, its own data directory is used directly.
            if (context.packageName == "com.xiaomi.aiservice") {
                return "${targetContext.dataDir.absolutePath}/taiyi"
            }
            // Dividing the uid by 100000 gives the Android user id, e.g. uid 1010123 maps to user
            // 10 and "/data/user_de/10/...".
            val uid = Process.myUid() / 100000
            return "/data/user_de/${uid}/com.xiaomi.aiservice/taiyi"
        }

        @JvmStatic
        fun isFloatingActivity(context: Context?): Boolean {
            // Null or any context that is not an AppCompatActivity returns false.
            return context is AppCompatActivity && context.D.m()
        }

        @JvmStatic
        fun isFromSource(event: MotionEvent, source: Int): Boolean {
            // Every bit of source must be present, so a source value with several bits matches
            // only events that carry all of them.
            return (event.getSource() and source) == source
        }
    }

    abstract fun onFloatingDismiss()

    abstract fun createContainer(view: View?, isFloating: Boolean): ViewGroup?

    abstract fun setFloatingMode(enable: Boolean)

    abstract fun setWindowMode(isMiuiFloating: Boolean)

    abstract fun setFloatingListener(listener: FloatingActivityListener?)

    abstract fun isFloatingMode(): Boolean

    abstract fun onFloatingShow()

    abstract fun canFloat(): Boolean

    abstract fun getFloatingView(): View?

    abstract fun getFloatingLayoutParams(): ViewGroup.LayoutParams?

    abstract fun onFloatingCreate()

    abstract fun updateFloatingLayout()

    abstract fun addFloatingView(view: View?, isFloating: Boolean)

    abstract fun isAnimating(): Boolean
}
