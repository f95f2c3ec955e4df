/*
 * Stages log files under a per-user folder in the app cache, then posts them one at a time to a
 * tracking endpoint, alongside small helpers that share one untyped builder field.
 * prepareUploadLog must run before doUpload, since it sets up the folder that doUpload drains. It
 * deletes the folders of other user ids under the upload root and keeps an existing non-empty
 * folder for the current user as a pending batch. Only otherwise does it go on to the
 * log-collection and zip step. doUpload sends each file, deletes it once the server accepts it,
 * and removes the folder when nothing is left. createDialog, doUpload and migrateDatabase each
 * cast builder to the type they need, so which constructor was used decides which of them can run.
 */
package app.util

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.text.TextUtils
import android.util.Log
import androidx.appcompat.app.AlertDialog
import androidx.room.driver.SupportSQLiteConnection
import androidx.sqlite.db.SupportSQLiteDatabase
import app.context.AppUtil
import app.log.ConfigHelper
import app.log.DeviceInfoUtils
import app.log.OneTrackUtil
import app.log.SwitchConfig
import app.log.LogFileHelper
import app.log.DisableFlags
import app.runtime.AppFlags
import app.ai.callback.FeatureGate
import app.log.OaidCache
import app.net.HttpClient
import miuix.bottomsheet.BottomSheetBehavior
import org.json.JSONObject
import privacy.PrivacyResultListener
import comparator.ConfigComparator
import java.io.File
import java.util.Collections

class UploadLogTaskManager {
    companion object {
        /**
         * Caps one batch at 10 * 1024 * 1024 = 10,485,760 bytes, summed over all files that
         * filterFilesBySize selects.
         */
        private const val UPLOAD_LIMIT_SIZE = 10 * 1024 * 1024

        @JvmField
        var instance: UploadLogTaskManager? = null

        /**
         * Keeps a prefix of the list in its given order whose sizes add up to at most
         * UPLOAD_LIMIT_SIZE. Null or missing entries are skipped. The first file that would push
         * the total over the cap ends the scan, so smaller files after it are dropped too. For
         * example, with 6 MiB, 5 MiB and 1 MiB, the 6 MiB file is added; 6 + 5 = 11 MiB exceeds 10
         * MiB, so the loop breaks and the 1 MiB file is never taken. An empty input logs a warning
         * and returns an empty list.
         */
        @JvmStatic
        fun filterFilesBySize(sortedFileList: ArrayList<File?>): ArrayList<File> {
            val filterList = ArrayList<File>()
            if (!sortedFileList.isEmpty()) {
                var total: Long = 0
                for (f in sortedFileList) {
                    // 1. 文件有效性检查
                    if (f == null || !f.exists() || f.length() < 0) {
                        OneTrackUtil.logDebug(
                            "UploadLogTaskManager",
                            "Skip invalid file ${if(f == null)"null" else f.absolutePath}"
                        )
                        continue
                    }
                    // 2. 累计大小超过上限则停止
                    val fileSize = f.length()
                    if (total + fileSize > UPLOAD_LIMIT_SIZE) {
                        break
                    }
                    total += fileSize
                    filterList.add(f)
                    OneTrackUtil.logDebug(
                        "UploadLogTaskManager",
                        "Add file ${f.name}, file size: $fileSize B, total size: $total B"
                    )
                }
                OneTrackUtil.logDebug(
                    "UploadLogTaskManager",
                    "Filter finish, list size: ${filterList.size}, total bytes: $total"
                )
            } else {
                OneTrackUtil.logWarn("UploadLogTaskManager", "sortedFileList is empty!")
            }
            return filterList
        }

        // 上传根目录：cacheDir/u/
        @JvmStatic
        fun getUploadRootPath(): String? {
            // With no context there is no cache dir, and the result is null, which every caller
            // here treats as an empty path and bails out on.
            val cacheDir = AppUtil.getSafeContext()?.cacheDir
            return if (cacheDir != null) {
                cacheDir.path + "/u/"
            } else {
                Log.e(OneTrackUtil.buildTag("UploadLogTaskManager"), "Fail to getCacheDir")
                null
            }
        }

        // 删除数据库文件，内存数据库和空路径除外
        @JvmStatic
        fun deleteDatabaseFile(fileName: String) {
            // ":memory:" is matched without regard to case. A name that is blank after trimming
            // spaces and control characters returns without doing anything. A failed delete is
            // only logged, so the caller never sees the exception.
            if (!fileName.equals(":memory:", ignoreCase = true)) {
                if (fileName.trim { it <= ' ' }.isEmpty()) {
                    return
                }
                Log.w("SupportSQLite", "deleting the database file: $fileName")
                try {
                    SQLiteDatabase.deleteDatabase(File(fileName))
                } catch (e: Exception) {
                    Log.w("SupportSQLite", "delete failed: ", e)
                }
            }
        }
    }

    constructor()
    /**
     * Names the per-user upload folder, prefixes the zip name and is sent as upload parameter t.
     * It stays 0 for the no-argument and Context constructors.
     */
    @JvmField
    var userId: Int = 0
    /**
     * Its runtime type depends on the constructor used: AppFlags, AlertDialog.Builder,
     * PrivacyResultListener, BottomSheetBehavior, or null for the no-argument constructor.
     */
    @JvmField
    var builder: Any? = null

    /**
     * This is the constructor migrateDatabase relies on, because that method casts builder to
     * AppFlags.
     */
    constructor(flags: AppFlags?, userId: Int) {
        builder = flags
        this.userId = userId
    }

    constructor(context: Context) {
        // The builder resolves the context's alert dialog theme itself; userId stays 0 here.
        builder = AlertDialog.Builder(context)
    }

    constructor(userId: Int, listener: PrivacyResultListener?) {
        this.userId = userId
        builder = listener
    }

    constructor(behavior: BottomSheetBehavior<*>?, userId: Int) {
        builder = behavior
        this.userId = userId
    }

    fun prepareUploadLog() {
        val uploadRootDirPath = getUploadRootPath()
        val uploadDirPath = this.uploadDirPath
        if (TextUtils.isEmpty(uploadRootDirPath) || TextUtils.isEmpty(uploadDirPath)) {
            OneTrackUtil.logDebug(
                "UploadLogTaskManager",
                "prepareUploadLog, but uploadRootDir or uploadDir path is empty"
            )
            return
        }
        //如果uploadRootDir不存在则创建uploadDir
        val uploadRootDir = File(uploadRootDirPath)
        val uploadDir = File(uploadDirPath)
        if (!uploadRootDir.exists()) {
            // A single mkdirs creates both the root and the user folder. If it fails, the failure
            // is only logged and the method carries on.
            val isCreateUploadDir = uploadDir.mkdirs()
            if (!isCreateUploadDir) {
                OneTrackUtil.logDebug(
                    "UploadLogTaskManager", "prepareUploadLog, but create uploadDir failed"
                )
            }
        } else { //需要先判断uploadRootDir里面是否有旧加上传者的，有的话都删除
            val listFiles = uploadRootDir.listFiles()
            // Every entry not named exactly after the current userId, whether a file or a folder,
            // is deleted recursively, so only one user's batch survives under the root.
            for (i in listFiles.indices) {
                val uploaderDir = listFiles[i]
                if (userId.toString() != uploaderDir.name) {
                    LogFileHelper.deleteRecursive(uploaderDir)
                }
            }
            //检查当前上传者的uploadDir
            if (uploadDir.exists()) {
                // A non-empty folder means an earlier batch has not been uploaded yet, so nothing
                // new is added until doUpload empties it.
                val length = uploadDir.listFiles().size
                if (length > 0) {
                    OneTrackUtil.logDebug(
                        "UploadLogTaskManager", "prepareUploadLog, but uploadDir has files"
                    )
                    //uploadDir里面有文件，等待上传，直接返回
                    return
                }
            } else {
                val isCreateUploadDir = uploadDir.mkdirs()
                if (!isCreateUploadDir) {
                    OneTrackUtil.logDebug(
                        "UploadLogTaskManager", "prepareUploadLog, but create uploadDir failed"
                    )
                    //创建uploadDir失败，直接返回
                    return
                }
            }
        }
        // Failures while collecting and zipping are logged rather than thrown, so the prepared
        // folder stays in place for doUpload.
        try {
            val debugLogDirPath: String? = null
            if (TextUtils.isEmpty(debugLogDirPath)) {
                OneTrackUtil.logWarn(
                    "UploadLogTaskManager", "moveLogs, but log path is empty"
                )
                return
            }
            val debugLogDir = File(debugLogDirPath)
            if (!debugLogDir.exists() || !debugLogDir.isDirectory) {
                OneTrackUtil.logWarn(
                    "UploadLogTaskManager", "moveLogs, but debugLogDir not exist or not a directory"
                )
                return
            }
            val debugLogFiles = debugLogDir.listFiles()
            if (debugLogFiles == null || debugLogFiles.size == 0) {
                OneTrackUtil.logWarn(
                    "UploadLogTaskManager",
                    "moveLogs, but debugLogDir($debugLogDirPath) is empty!"
                )
                return
            }
            val list = ArrayList<File?>()
            for (debugLogFile in debugLogFiles) {
                if (debugLogFile.isFile) {
                    list.add(debugLogFile)
                }
            }
            // Sorting must come before filtering, because filterFilesBySize keeps a prefix; the
            // comparator's order therefore decides which files fit under the cap.
            Collections.sort(
                list, ConfigComparator(4)
            )
            val filterFilesBySize = filterFilesBySize(list)
            // The zip name is the user folder, then userId, an underscore and a timestamp. For
            // userId 7 this gives <root>7/7_<timestamp>.zip, which lands inside the folder
            // doUpload scans.
            val uploadName =
                this.uploadDirPath + userId + "_" + OneTrackUtil.getFormatTimeStamp() + ".zip"
            LogFileHelper.zipFiles(uploadName, filterFilesBySize)
        } catch (e: Exception) {
            OneTrackUtil.logErrorWithThrowable(
                "UploadLogTaskManager", "moveLogs error: ", e
            )
        }
    }

    // 根据构建参数创建对话框
    fun createDialog(): AlertDialog {
        // This cast only succeeds for instances built with the Context constructor; any other
        // constructor leaves a different type here. The builder applies the title, icon, custom
        // title view, list items and key listener it was given.
        val builder = this.builder as AlertDialog.Builder
        val dialog = builder.create()

        // 配置交互行为
        dialog.setCancelable(true)
        dialog.setCanceledOnTouchOutside(true)
        dialog.setOnCancelListener(null)
        dialog.setOnDismissListener(null)
        return dialog
    }

    /**
     * Recomputed from the cache root on every read. For example, root .../u/ with userId 7 gives
     * .../u/7/. It is null whenever the root is unavailable.
     */
    val uploadDirPath: String?
        get() {
            val uploadRootDirPath = getUploadRootPath()
            if (TextUtils.isEmpty(uploadRootDirPath)) {
                return null
            }
            return uploadRootDirPath + userId + "/"
        }

    /**
     * Returns true only when the user folder ends up with no files: either it was already empty,
     * or every file was accepted and deleted and the folder was then removed. No network, a
     * disabled feature gate, a missing folder, a rejected file or any exception returns false, and
     * the remaining files are left for a later call.
     */
    fun doUpload(): Boolean {
        OneTrackUtil.logDebug("UploadLogTaskManager", "doUpload")
        if (!AppUtil.isNetworkConnected()) {
            OneTrackUtil.logDebug("UploadLogTaskManager", "network is not connected, skip it!")
            return false
        }
        if (!FeatureGate.isEnabled()) {
            OneTrackUtil.logDebug("UploadLogTaskManager", "network access disable, skip it!")
            return false
        }
        val taskPath: String? = uploadDirPath
        OneTrackUtil.logDebug("UploadLogTaskManager", "doUpload, uploadDirPath: $taskPath")
        //检查uploadDir是否存在
        if (TextUtils.isEmpty(taskPath)) {
            OneTrackUtil.logDebug(
                "UploadLogTaskManager", "doUpload, but uploadDirPath is empty"
            )
            return false
        }
        val uploadDir = File(taskPath)
        if (!uploadDir.exists()) {
            OneTrackUtil.logDebug(
                "UploadLogTaskManager", "doUpload, but uploadDir not exist"
            )
            return false
        }
        //如果uploadDir里面没文件则认为成功，通知删除
        try {
            // 获取所有文件
            val childFiles = uploadDir.listFiles()
            if (childFiles == null || childFiles.size == 0) {
                OneTrackUtil.logDebug(
                    "UploadLogTaskManager", "doUpload, but uploadDir is empty"
                )
                // 空目录，返回成功
                return true
            }
            // Files are sent in the order listFiles returns them. The loop stops at the first
            // failure, so any later files wait for the next call.
            val files = uploadDir.listFiles()
            for (i in files.indices) {
                val file = files[i]
                OneTrackUtil.logDebug(
                    "UploadLogTaskManager", "doUpload, upload file: " + file.name
                )
                val uploadFile = file
                // 成功标志，上传失败则停止后续上传
                var uploadSuccess = false
                val host =
                    ConfigHelper.buildUrl(ConfigHelper.getBaseUrl(), "/track/appUpload")

                val params: MutableMap<String?, String?> = HashMap()
                // Parameter a is builder read as a String. A builder of any other type throws
                // here, and the outer catch turns that into false.
                params["a"] = builder as String?
                var region: String?
                val gaid = if (DisableFlags.isInternationalBuild()) {
                    region = DeviceInfoUtils.getPrimaryId(AppUtil.getSafeContext())
                    if (TextUtils.isEmpty(region)) {
                        region = DeviceInfoUtils.getSecondaryId(AppUtil.getSafeContext())
                    }
                    if (TextUtils.isEmpty(region)) {
                        region = SwitchConfig.getInstance().getInstanceId()
                    }
                    region
                } else {
                    OaidCache.getOaid(AppUtil.getSafeContext())
                }
                params["d"] = gaid
                params["t"] = userId.toString()
                params["f"] = uploadFile.name

                OneTrackUtil.logDebug("UploadLogTaskManager", "doUpload, parameters: $params")
                //执行上传
                val response = HttpClient.postFile(
                    host, params, uploadFile
                )
                //解析response
                val jsonObject: JSONObject?
                if (!TextUtils.isEmpty(response)) {
                    // Success needs a non-empty body whose JSON code is 0. Because optInt returns
                    // 0 when the key is absent, a body of {} also counts as success. A body that
                    // is not JSON throws into the catch below.
                    jsonObject = JSONObject(response)
                    //判断是否上传成功
                    val code = jsonObject!!.optInt("code")
                    if (code == 0) {
                        uploadSuccess = true
                    }
                } else {
                    uploadSuccess = false
                }
                if (!uploadSuccess) break
                // The delete result is not checked. A file that survives keeps the folder
                // non-empty, which makes the final check return false.
                uploadFile.delete()
            }
            // 检查处理结果
            val remainingFiles = uploadDir.listFiles()
            if (remainingFiles.size == 0) {
                OneTrackUtil.logDebug("UploadLogTaskManager", "upload task : $userId is done")
                uploadDir.delete()
                return true
            } else {
                return false
            }
        } catch (e: Exception) {
            OneTrackUtil.logErrorWithThrowable(
                "UploadLogTaskManager", "doUpload error: ", e
            )
            return false
        }
    }

    /**
     * Wraps the SupportSQLite database in a connection adapter and passes the old and new versions
     * to the AppFlags held in builder. Only instances built with the AppFlags constructor can
     * complete this call.
     */
    fun migrateDatabase(db: SupportSQLiteDatabase, oldVersion: Int, newVersion: Int) {
        val connection = SupportSQLiteConnection(db)
        val flags = builder as AppFlags
        flags.onMigrate(connection, oldVersion, newVersion)
    }

}
