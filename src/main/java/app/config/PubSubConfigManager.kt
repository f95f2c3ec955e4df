/*
 * Keeps a project record with its access token in a memory cache and a SQLite table, hands out a
 * still-valid token or fetches a new one, and also holds download-dialog callbacks, an
 * emoji-sequence walker with a glyph check, and constraint-layout measuring helpers. The three
 * untyped fields are the shared state, and each instance method casts them to the type it needs.
 * getInstance fills them with two concurrent maps and a database helper for the token methods. The
 * dialog, emoji and layout methods cast the same fields to a boolean holder, an activity, a dialog
 * type, a glyph checker, a layout container, a measure object or a widget list. A token request
 * goes from getTokenBean to the memory cache, then to the project_info row (seeded with the
 * default project when absent), then to requestNewToken, and the four database methods all lock on
 * the helper object.
 */
package app.config

import ai.runtime.AiMemoryCheck
import ai.runtime.Logger
import android.content.ContentValues
import android.database.Cursor
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.os.Bundle
import android.os.Process
import android.text.Editable
import android.text.Selection
import android.text.TextUtils
import android.view.KeyEvent
import androidx.constraintlayout.core.widgets.ConstraintWidget.DimensionBehaviour
import androidx.constraintlayout.core.widgets.analyzer.BasicMeasure
import androidx.emoji2.text.PaintGlyphChecker
import androidx.emoji2.text.EmojiMatchCallback
import androidx.emoji2.text.EmojiTreeMatcher
import androidx.emoji2.text.EmojiTreeNode
import androidx.emoji2.text.EmojiMetadataEntry
import androidx.emoji2.text.EmojiSpan
import app.ai.task.DownloadDialogListener
import app.ai.task.DownloadUi
import app.context.AppUtil
import app.crashlog.MonitorConfigManager
import app.database.AppDataDbHelper
import app.ai.format.TextHelper
import app.log.ConfigHelper
import app.log.DisableFlags
import app.log.OneTrackUtil
import app.util.SystemUtils
import com.xiaomi.aiservice.download.dialog.DownloadDialogActivity
import com.xiaomi.aiservice.download.dialog.DownloadDialogType
import kotlin.jvm.internal.Ref
import androidx.constraintlayout.core.widgets.ConstraintWidget
import androidx.constraintlayout.core.widgets.ConstraintWidgetContainer
import app.net.HttpClient
import androidx.core.app.ActivityCompat
import widget.DelegateHolder
import widget.PubSubToken
import java.nio.ByteBuffer
import java.util.Random
import java.util.concurrent.ConcurrentHashMap

class PubSubConfigManager {

    /**
     * Holds the projectId-to-ProjectInfo map for the token methods, the handled flag of the dialog
     * callbacks, or the widget list filled by collectMatchConstraintWidgets, depending on which
     * methods use the instance.
     */
    @JvmField
    var tokenCache: Any? = null

    /**
     * Holds the appId-to-projectId map for the token methods, the DownloadDialogActivity for the
     * dialog callbacks, the MonitorConfigManager whose storage is the emoji tree root, or the
     * reused BasicMeasure.Measure of measureWidget.
     */
    @JvmField
    var appIdMap: Any? = null

    /**
     * Holds the AppDataDbHelper for the project_info methods, the current DownloadDialogType for
     * the dialog callbacks, the PaintGlyphChecker of updateGlyphState, or the container laid out
     * by applyWidgetDimensions.
     */
    @JvmField
    var dbHelper: Any? = null

    companion object{

        /**
         * These are the default project values. getTokenBean and forceRefreshToken seed them when
         * project_info has no row for PROJECT_ID. PROJECT_ID is also the only key that the token
         * cache lookups and deleteProjectInfo use.
         */
        private const val PROJECT_ID = "miui-analytics"
        private const val PROJECT_TOPIC = "onetrack_active"
        private const val PRIVATE_KEY_ID = "YOUR_PRIVATE_KEY_ID"
        private const val APP_ID = "001"

        @Volatile
        @JvmField
        var instance: PubSubConfigManager? = null

        @JvmField
        var defaultInstance: PubSubConfigManager? = null

        /**
         * Treats a token as valid while its age in seconds plus a 180-second margin stays below
         * its lifetime, shortened by a random amount under one fourteenth of it, so the cutoff
         * varies from call to call. Example: expiresIn 3600 gives a bound of 257, so the limit
         * lies in 3344..3600. A token fetched 3300 s ago gives interval 3480, which counts as
         * valid only when the random draw is below 120.
         */
        @JvmStatic
        fun isLocalTokenValid(token: PubSubToken?): Boolean {
            try {
                // A null token, an empty accessToken or a non-positive expiresIn is rejected
                // before any time math.
                if (token == null || TextUtils.isEmpty(token.accessToken) || token.expiresIn <= 0) {
                    return false
                }
                //时间校验
                val currentTimeMillis = System.currentTimeMillis()
                val localExpiresTime = token.expiresIn - Random().nextInt((token.expiresIn / 14))
                // localTime is in milliseconds, so the difference is turned into seconds before it
                // is compared against the expiresIn-based limit.
                val interval: Long =
                    180 + (currentTimeMillis - token.localTime) / 1000
                OneTrackUtil.logDebug(
                    "PubSubConfigManager",
                    "interval:$interval" + "_currentTimeMillis:" + currentTimeMillis + "_token.local_time:" + token.localTime
                )
                // An interval equal to the limit already counts as expired.
                if (interval >= localExpiresTime) {
                    OneTrackUtil.logDebug(
                        "PubSubConfigManager",
                        "interval:$interval" + "_localExpiresTime:" + localExpiresTime + "_isValid:false"
                    )
                    return false
                } else {
                    OneTrackUtil.logDebug(
                        "PubSubConfigManager",
                        "interval:$interval" + "_localExpiresTime:" + localExpiresTime + "_isValid:true"
                    )
                    return true
                }
            } catch (e: Exception) {
                TextHelper.logExceptionMessage(e, StringBuilder("isLocalTokenValid Exception:"), "PubSubConfigManager")
                return true
            }
        }

        /**
         * Makes an emoji span delete as one unit. With no modifier keys and a collapsed cursor, it
         * removes the first EmojiSpan touching the cursor and returns true so the caller can
         * consume the key. byDelete true matches a span starting at the cursor, and false matches
         * one ending at it. Either value matches a span with the cursor strictly inside. Example:
         * a span over 4..6 with the cursor at 6 and byDelete false removes characters 4 and 5.
         */
        @JvmStatic
        fun deleteSpanOnKey(text: Editable, event: KeyEvent, byDelete: Boolean): Boolean {
            var result = false
            if (KeyEvent.metaStateHasNoModifiers(event.metaState)) {
                val selStart = Selection.getSelectionStart(text)
                val selEnd = Selection.getSelectionEnd(text)
                // A selection range, or no selection at all (-1), returns false without touching
                // the text.
                if (selStart != -1 && selEnd != -1 && selStart == selEnd) {
                    val spans = text.getSpans(selStart, selEnd, EmojiSpan::class.java)
                    if (spans != null && spans.isNotEmpty()) {
                        for (span in spans) {
                            val start = text.getSpanStart(span)
                            val end = text.getSpanEnd(span)
                            // Only the first qualifying span is deleted. The break stops the loop
                            // from reading offsets of other spans after the text has changed.
                            if (byDelete && start == selStart || !byDelete && end == selStart || selStart > start && selStart < end) {
                                text.delete(start, end)
                                result = true
                                break
                            }
                        }
                    }
                }
            }
            return result
        }

        /**
         * Double-checked lazy singleton: the outer check avoids locking once the instance is set,
         * and the inner check stops two threads that both saw null from creating two instances.
         * All three fields are filled before the object is published to instance, so a reader
         * never sees the maps or the helper as null.
         */
        @JvmStatic
        fun getInstance(): PubSubConfigManager {
            if (instance == null) {
                synchronized(PubSubConfigManager::class.java) {
                    if (instance == null) {
                        val pubSubConfigManager = PubSubConfigManager()
                        pubSubConfigManager.tokenCache = ConcurrentHashMap<String, ProjectInfo>()
                        pubSubConfigManager.appIdMap = ConcurrentHashMap<String, String>()
                        val context = AppUtil.getSafeContext()
                        // The helper is built once here, and every project_info read and write
                        // below goes through it.
                        pubSubConfigManager.dbHelper = AppDataDbHelper(
                            context,
                            "ot_ps_project_info",
                            null,
                            1,
                            2
                        )
                        instance = pubSubConfigManager
                    }
                }
            }
            return instance!!
        }

    }


    /**
     * Posts the current timestamp to the configured token URL with appId and returns the parsed
     * token only when its code is 0. Other codes return null. After an exception the method
     * returns whatever token was parsed by then, which is null when the post or parse threw. Every
     * failure adds to DelegateHolder's failure count.
     */
    fun requestNewToken(appId: String?): PubSubToken? {
        var token: PubSubToken? = null
        try {
            // These early returns leave the failure counters untouched. PROJECT_ID is a non-empty
            // constant, so in practice the appId check decides.
            if (DisableFlags.isNotProvisioned("PubSubConfigManager") || TextUtils.isEmpty(PROJECT_ID) || TextUtils.isEmpty(
                    appId
                )
            ) {
                return null
            }
            DelegateHolder.instance2!!
            // While DelegateHolder disallows updates, no network call is made and null is
            // returned.
            if (!DelegateHolder.checkAllowUpdate()) {
                return null
            }
            val multiMap = HashMap<String, String>()
            multiMap["timestamp"] = System.currentTimeMillis().toString()
            val response = HttpClient.post(appId, ConfigHelper.getRequestUrl(), multiMap)
            token = PubSubToken.parse(response)
            if (token != null && token.code == 0) {
                OneTrackUtil.logDebug("PubSubConfigManager", "getToken success")
                val holder = DelegateHolder.instance2!!
                // The success bookkeeping (reset failure count and next request time, then save)
                // runs only while invalidCount is below 2.
                if (DelegateHolder.invalidCount < 2) {
                    DelegateHolder.failedCount = 0
                    DelegateHolder.nextRequestTime = 0L
                    holder.saveTokenState()
                }
            } else {
                // Code -10 also drops the default project from the memory cache and the database,
                // so the next getTokenBean seeds it again from the default values.
                if (token != null && token.code == -10) {
                    DelegateHolder.instance2!!.addFailedCount()
                    OneTrackUtil.logDebug("PubSubConfigManager", "postGetToken invalid ,response:$response")
                    (tokenCache as ConcurrentHashMap<String, ProjectInfo>).remove(PROJECT_ID)
                    deleteProjectInfo()
                    return null
                }
                DelegateHolder.instance2!!.addFailedCount()
                OneTrackUtil.logDebug("PubSubConfigManager", "postGetToken responseData response:$response")
                return null
            }
        } catch (e: Exception) {
            DelegateHolder.instance2!!.addFailedCount()
            OneTrackUtil.logDebug("PubSubConfigManager", "getNewToken e:" + e.message)
        }
        return token
    }

    /**
     * Writes the record to both maps first, then upserts its project_info row in one transaction
     * under the helper lock. A record with an empty projectId is ignored entirely. If the database
     * write throws, the maps already hold the new values while the row stays as it was.
     */
    fun saveProjectBean(info: ProjectInfo) {
        if (!TextUtils.isEmpty(info.projectId)) {
            (appIdMap as ConcurrentHashMap<String, String>)[info.appId] = info.projectId
            (tokenCache as ConcurrentHashMap<String, ProjectInfo>)[info.projectId] = info
            val projectId = info.projectId
            val helper = dbHelper as AppDataDbHelper
            synchronized(helper) {
                try {
                    if (TextUtils.isEmpty(projectId)) {
                        return
                    }
                    if (TextUtils.isEmpty(info.projectId)) {
                        return
                    }
                    var db: SQLiteDatabase? = null
                    try {
                        db = helper.writableDatabase
                        db.beginTransaction()
                        val values = ContentValues()
                        values.put("appId", info.appId)
                        values.put("projectId", info.projectId)
                        values.put("privateKeyId", info.privateKeyId)
                        values.put("timestamp", info.timestamp)
                        val topics = info.topics
                        // topics and tokenBean are put only when non-null, so an update keeps the
                        // stored column value for a null field.
                        if (topics != null) {
                            values.put("topics", OneTrackUtil.serialize(topics))
                        }
                        val tokenBeanStr = info.tokenBean
                        if (tokenBeanStr != null) {
                            values.put("tokenBean", tokenBeanStr)
                        }
                        // Upsert by projectId: count the matching rows, then update them when any
                        // exist or insert a new row otherwise.
                        val count = DatabaseUtils.queryNumEntries(
                            db,
                            "project_info",
                            "projectId=?",
                            arrayOf(info.projectId)
                        )
                        if (count > 0) {
                            db.update(
                                "project_info",
                                values,
                                "projectId=?",
                                arrayOf(info.projectId)
                            )
                        } else {
                            db.insert("project_info", null, values)
                        }
                        db.setTransactionSuccessful()
                    } catch (e: Exception) {
                        OneTrackUtil.logErrorWithThrowable(
                            "PubSubConfigManager",
                            "updateToDb error: ",
                            e
                        )
                    } finally {
                        // endTransaction commits only when setTransactionSuccessful was reached
                        // and rolls back otherwise. A failure of endTransaction itself is logged,
                        // not thrown.
                        if (db != null) {
                            try {
                                db.endTransaction()
                            } catch (e: Exception) {
                                OneTrackUtil.logError(
                                    "PubSubConfigManager",
                                    "addProjectBeanToDB Exception while endTransaction:" + e.message
                                )
                            }
                        }
                    }
                } catch (e: Exception) {
                    OneTrackUtil.logDebug(
                        "PubSubConfigManager",
                        "addProjectBeanToDB Exception:" + e.message
                    )
                }
            }
        }
    }

    /**
     * Registers a topic under projectId. When neither the cache nor the database has a record, it
     * creates and saves a new one. Otherwise it appends the topic to the existing record when the
     * privateKeyId matches. A different privateKeyId or an already present topic changes nothing,
     * and appId is used only for a new record.
     */
    fun addProjectTopic(
        projectId: String?,
        topic: String?,
        privateKeyId: String?,
        appId: String?
    ) {
        if (TextUtils.isEmpty(projectId)
            || TextUtils.isEmpty(topic)
            || TextUtils.isEmpty(privateKeyId)
        ) {
            return
        }
        val info = if (TextUtils.isEmpty(projectId)) {
            null
        } else {
            val projectInfo = (tokenCache as ConcurrentHashMap<String, ProjectInfo>)[projectId]
            // Memory cache first, database second. A database hit is not put into the cache here;
            // saveProjectBean does that only when something changes.
            projectInfo ?: queryProjectBean(
                "projectId",
                projectId
            )
        }

        if (info == null) {
            val projectInfo = ProjectInfo()
            projectInfo.projectId = projectId
            projectInfo.privateKeyId = privateKeyId
            projectInfo.topics.add(topic)
            projectInfo.appId = appId
            projectInfo.timestamp = System.currentTimeMillis()
            saveProjectBean(projectInfo)
            return
        }
        // Both lookups are keyed by projectId, so what decides is whether the key id matches and
        // whether the topic is new.
        if (projectId == info.projectId &&
            privateKeyId == info.privateKeyId &&
            !info.topics.contains(topic)
        ) {
            info.topics.add(topic)
            info.timestamp = System.currentTimeMillis()
            saveProjectBean(info)
        }
    }

    /**
     * Returns the first project_info row whose columnName column equals value, or null when there
     * is none or the query throws. columnName is spliced into the selection while value is bound
     * as an argument, so columnName must be one of the table's column names.
     */
    fun queryProjectBean(columnName: String, value: String?): ProjectInfo? {
        val helper = dbHelper as AppDataDbHelper
        synchronized(helper) {
            var cursor: Cursor? = null
            try {
                cursor = helper.writableDatabase.query(
                    "project_info", null, "$columnName=?", arrayOf(value), null, null, null
                )
                val projectIdIndex = cursor.getColumnIndex("projectId")
                val appIdIndex = cursor.getColumnIndex("appId")
                val privateKeyIdIndex = cursor.getColumnIndex("privateKeyId")
                val topicsIndex = cursor.getColumnIndex("topics")
                val tokenBeanIndex = cursor.getColumnIndex("tokenBean")
                val timestampIndex = cursor.getColumnIndex("timestamp")
                // Only the first matching row is read. saveProjectBean's upsert keeps one row per
                // projectId.
                if (cursor.moveToNext()) {
                    val info = ProjectInfo()
                    info.projectId = cursor.getString(projectIdIndex)
                    info.appId = cursor.getString(appIdIndex)
                    info.privateKeyId = cursor.getString(privateKeyIdIndex)
                    val topics = OneTrackUtil.deserialize(cursor.getBlob(topicsIndex))
                    // An empty or non-list topics blob leaves info.topics as ProjectInfo() set it.
                    if (topics is List<*> && topics.isNotEmpty()) {
                        info.topics = topics as MutableList<String>
                    }
                    val tokenBean =
                        cursor.getString(tokenBeanIndex)
                    // Only the tokenBean string is copied. The token field stays unset until
                    // getTokenBean parses it.
                    if (OneTrackUtil.isValidString(tokenBean)) {
                        info.tokenBean = tokenBean
                    }
                    info.timestamp = cursor.getLong(timestampIndex)
                    return info
                }
            } catch (e: Exception) {
                OneTrackUtil.logDebugWithThrowable(
                    "PubSubConfigManager",
                    "exception while getConfig",
                    e
                )
            } finally {
                // The cursor is closed on every path, including the return from inside the try.
                if (cursor != null) {
                    try {
                        cursor.close()
                    } catch (e: Throwable) {
                        OneTrackUtil.logError(
                            "PubSubConfigManager",
                            "closeSafely e: " + e.message
                        )
                    }
                }
            }
            return null
        }
    }

    /**
     * Returns a valid token from the first of three sources that yields one: the memory cache, the
     * project_info row, then a new request. Returns null when none yields a valid token. The
     * stored tokenBean string is parsed into the token field only while that field is still null.
     */
    fun getTokenBean(): PubSubToken? {
        val cache = tokenCache as ConcurrentHashMap<String, ProjectInfo>
        var projectInfo: ProjectInfo?
        var token: PubSubToken? = null
        if (cache[PROJECT_ID] != null) {
            // 取出内存中的缓存, 转为 bean
            projectInfo = cache[PROJECT_ID]
            token = projectInfo!!.token
            if (token == null) {
                if (!TextUtils.isEmpty(projectInfo.tokenBean)) {
                    projectInfo.token = PubSubToken.parse(projectInfo.tokenBean)
                }
                token = projectInfo.token
            }
            if (isLocalTokenValid(token)) {
                OneTrackUtil.logDebug("PubSubConfigManager", "getTokenBean memory cache is valid")
                return token
            }
        }
        // 去查 db
        projectInfo = queryProjectBean("projectId", PROJECT_ID)
        // With no row yet, the default project is seeded through addProjectTopic and then read
        // back, so projectInfo is expected to be non-null below.
        if (projectInfo == null) {
            // db 中没有时先写入默认的 projectInfo
            getInstance().addProjectTopic(
                PROJECT_ID,
                PROJECT_TOPIC,
                PRIVATE_KEY_ID,
                APP_ID
            )
            // 再查一次
            projectInfo = queryProjectBean("projectId", PROJECT_ID)
        }
        // Entered only when the memory cache had no entry or no parsable token. An expired cached
        // token keeps token non-null, so the database step is skipped and a new token is requested
        // directly.
        if (token == null) {
            token = projectInfo!!.token
            if (token == null) {
                if (!TextUtils.isEmpty(projectInfo.tokenBean)) {
                    projectInfo.token = PubSubToken.parse(projectInfo.tokenBean)
                }
                token = projectInfo.token
            }
            if (isLocalTokenValid(token)) {
                // A valid database token is promoted into the memory cache, so later calls stop at
                // the first step.
                cache[PROJECT_ID] = projectInfo
                OneTrackUtil.logDebug("PubSubConfigManager", "getTokenBean db cache is valid")
                return token
            }
        }
        //说明 token 过期, 需要重新申请
        token = requestNewToken(PRIVATE_KEY_ID)
        if (isLocalTokenValid(token)) {
            // The new token and its json string are stored on the record, and saveProjectBean then
            // writes the record to both maps and the database row.
            if (token != null) {
                projectInfo?.token = token
                if (!TextUtils.isEmpty(token.json)) {
                    projectInfo?.tokenBean = token.json
                }
            }
            saveProjectBean(projectInfo!!)
            return token
        }
        return null
    }

    /**
     * 强制把 token 相关字段更新到 db
     */
    fun forceRefreshTokenToDB(info: ProjectInfo) {
        // Updates only the timestamp and tokenBean columns of an existing row, under the helper
        // lock. A missing row is not inserted, and the memory maps are not touched.
        val helper = dbHelper as AppDataDbHelper
        synchronized(helper) {
            try {
                // A record without a projectId is not written.
                if (TextUtils.isEmpty(PROJECT_ID) || TextUtils.isEmpty(info.projectId)) {
                    return
                }
                var db: SQLiteDatabase? = null
                try {
                    db = helper.writableDatabase
                    db.beginTransaction()
                    val values = ContentValues()
                    values.put("timestamp", info.timestamp)
                    values.put("tokenBean", info.tokenBean)
                    val count = DatabaseUtils.queryNumEntries(
                        db,
                        "project_info",
                        "projectId=?",
                        arrayOf(info.projectId)
                    )
                    // With a count of 0 nothing is updated, yet the transaction is still marked
                    // successful.
                    if (count > 0) {
                        db.update("project_info", values, "projectId=?", arrayOf(info.projectId))
                    }
                    // The written values and the thread id are logged only when logging is
                    // enabled.
                    if (OneTrackUtil.logEnabled) {
                        OneTrackUtil.logDebug("PubSubConfigManager", "forceRefreshTokenToDB: $values" + "tid:" + Process.myTid())
                    }
                    db.setTransactionSuccessful()
                } catch (e: Exception) {
                    OneTrackUtil.logErrorWithThrowable(
                        "PubSubConfigManager",
                        "updateToDb error: ",
                        e
                    )
                } finally {
                    if (db != null) {
                        try {
                            db.endTransaction()
                        } catch (e: Throwable) {
                            OneTrackUtil.logError(
                                "PubSubConfigManager",
                                "forceRefreshTokenToDB endTransactionSafely e: " + e.message
                            )
                        }
                    }
                }
            } catch (e: Exception) {
                OneTrackUtil.logDebug(
                    "PubSubConfigManager",
                    "addProjectBeanToDB Exception:" + e.message
                )
            }
        }
    }

    /**
     * Always requests a new token, ignoring any cached one, and passes the default project's
     * stored privateKeyId as the appId argument. An invalid result clears the token in the memory
     * cache and in the database row, and that same result is returned, so callers must check
     * validity themselves. A valid token is saved as in getTokenBean, and any exception returns
     * null.
     */
    fun forceRefreshToken(): PubSubToken? {
        var projectInfo: ProjectInfo?
        var token: PubSubToken?
        try {
            projectInfo = queryProjectBean("projectId", PROJECT_ID)
            // Seeds the default project the same way as getTokenBean when the row is missing.
            if (projectInfo == null) {
                // db 中没有时先写入默认的 projectInfo
                getInstance().addProjectTopic(
                    PROJECT_ID,
                    PROJECT_TOPIC,
                    PRIVATE_KEY_ID,
                    APP_ID
                )
                // 再查一次
                projectInfo = queryProjectBean("projectId", PROJECT_ID)
            }
            token = requestNewToken(projectInfo!!.privateKeyId)
            if (!isLocalTokenValid(token)) {
                //无效时清空 token 并写回 db
                projectInfo.token = null
                // With tokenBean empty, a later getTokenBean finds nothing to parse and requests a
                // new token.
                projectInfo.tokenBean = ""
                (tokenCache as ConcurrentHashMap<String, ProjectInfo>)[PROJECT_ID] = projectInfo
                forceRefreshTokenToDB(projectInfo)
                return token
            }
            if (token != null) {
                projectInfo.token = token
                if (!TextUtils.isEmpty(token.json)) {
                    projectInfo.tokenBean = token.json
                }
            }
            // saveProjectBean rewrites the full row and refreshes both memory maps.
            saveProjectBean(projectInfo)
        } catch (e: Exception) {
            TextHelper.logExceptionMessage(e, StringBuilder("forceRefreshToken Exception："), "PubSubConfigManager")
            return null
        }
        return token
    }

    /**
     * Deletes only the default project's row. The memory cache is left as it is, so callers remove
     * the cache entry themselves, as requestNewToken does.
     */
    fun deleteProjectInfo() {
        val helper = dbHelper as AppDataDbHelper
        synchronized(helper) {
            try {
                val database = helper.writableDatabase
                database.delete("project_info", "projectId=?", arrayOf(PROJECT_ID))
            } catch (e: Exception) {
                OneTrackUtil.logInfo("PubSubConfigManager", "delete project id info failed with $e")
            }
        }
    }

    /**
     * Handles the dialog's cancel action. It first marks the dialog as handled so onDismiss stays
     * silent, then reports to the listener registered for the activity's scene, and always closes
     * the activity. The two confirm types report a rejection with different codes, the progress
     * type forwards a cancel for the scene, and the space dialog reports nothing.
     */
    fun onCancel() {
        (tokenCache as Ref.BooleanRef).element = true
        val activity = appIdMap as DownloadDialogActivity
        val type = dbHelper as DownloadDialogType?
        Logger.info("DownloadDialogActivity", "onCancel $type")
        when (type!!) {
            DownloadDialogType.DOWNLOAD_CONFIRM -> {
                val scene = activity.scene
                // When no listener is registered for the scene, nothing is reported, but the
                // activity still closes below.
                val listener = DownloadUi.sceneListeners[scene] as DownloadDialogListener?
                listener?.onReject(10728)
            }
            DownloadDialogType.DOWNLOAD_PROGRESS -> {
                val scene = activity.scene
                val listener = DownloadUi.sceneListeners[scene] as DownloadDialogListener?
                listener?.onCancel(scene)
            }
            DownloadDialogType.METERED_DOWNLOAD_CONFIRM -> {
                val scene = activity.scene
                val listener = DownloadUi.sceneListeners[scene] as DownloadDialogListener?
                listener?.onReject(10727)
            }
            DownloadDialogType.DOWNLOAD_SPACE_INSUFFICIENT -> {}
        }
        activity.dismissAndFinish()
    }

    /**
     * Handles the confirm action. The handled flag is set first, so the later dismissal is not
     * treated as unexpected. For the two confirm types, network availability is checked before
     * free space for totalDownloadSize. An offline device therefore reports the network failure
     * even when space is also short.
     */
    fun onConfirm() {
        (tokenCache as Ref.BooleanRef).element = true
        val activity = appIdMap as DownloadDialogActivity
        val type = dbHelper as DownloadDialogType?
        Logger.info("DownloadDialogActivity", "onConfirm $type")
        when (type!!) {
            DownloadDialogType.DOWNLOAD_CONFIRM -> {
                // Offline: the failure is dispatched for the scene and the activity closes at
                // once.
                if (!SystemUtils.isNetworkAvailable(activity)) {
                    Logger.warn("DownloadDialogActivity", "onConfirm $type internet unavailable!")
                    ConfigProvider.postToMainThread(activity)
                    DownloadUi.dispatchSceneFailure(11100, activity.scene)
                    activity.dismissAndFinish()
                    return
                }
                // Too little space swaps the dialog to DOWNLOAD_SPACE_INSUFFICIENT and reports
                // failure, but leaves the activity open to show the new dialog.
                if (!AiMemoryCheck.hasEnoughMemory(activity.totalDownloadSize)) {
                    Logger.warn("DownloadDialogActivity", "onConfirm $type storage unavailable!")
                    activity.showDialog(DownloadDialogType.DOWNLOAD_SPACE_INSUFFICIENT)
                    DownloadUi.dispatchSceneFailure(10710, activity.scene)
                    return
                }
                // Without Wi-Fi or VPN, the user is asked again through METERED_DOWNLOAD_CONFIRM
                // and nothing is dispatched yet.
                if (!SystemUtils.isWifiOrVpnConnected(activity)) {
                    Logger.warn("DownloadDialogActivity", "onConfirm $type wifi unavailable, maybe mobile internet!")
                    activity.showDialog(DownloadDialogType.METERED_DOWNLOAD_CONFIRM)
                } else {
                    // On Wi-Fi or VPN, the progress dialog replaces this one and the download is
                    // agreed with mobile network disallowed.
                    activity.showDialog(DownloadDialogType.DOWNLOAD_PROGRESS)
                    val scene3 = activity.scene
                    val bundle = Bundle()
                    bundle.putBoolean("allow_mobile_network", false)
                    DownloadUi.dispatchSceneAgreed(scene3, bundle)
                }
            }
            // Reached when the user accepts mobile data. The same network and storage checks run
            // again, then the download is agreed with allow_mobile_network true.
            DownloadDialogType.METERED_DOWNLOAD_CONFIRM -> {
                if (!SystemUtils.isNetworkAvailable(activity)) {
                    Logger.warn("DownloadDialogActivity", "onConfirm $type internet unavailable!")
                    ConfigProvider.postToMainThread(activity)
                    DownloadUi.dispatchSceneFailure(11100, activity.scene)
                    activity.dismissAndFinish()
                    return
                }
                if (!AiMemoryCheck.hasEnoughMemory(activity.totalDownloadSize)) {
                    Logger.warn("DownloadDialogActivity", "onConfirm $type storage unavailable!")
                    activity.showDialog(DownloadDialogType.DOWNLOAD_SPACE_INSUFFICIENT)
                    DownloadUi.dispatchSceneFailure(10710, activity.scene)
                    return
                }
                // downloadRequest must be set for this dialog type; a null here throws.
                val downloadRequest = activity.downloadRequest!!
                // For uiFlag 1 (ask only on a metered network) the download is started with mobile
                // network allowed and the activity finishes without a progress dialog.
                if (downloadRequest.uiFlag == 1) {
                    val scene6 = activity.scene
                    val bundle2 = Bundle()
                    bundle2.putBoolean("allow_mobile_network", true)
                    DownloadUi.dispatchSceneAgreed(scene6, bundle2)
                    activity.dismissAndFinish()
                } else {
                    // Any other uiFlag keeps the activity open and shows the progress dialog.
                    activity.showDialog(DownloadDialogType.DOWNLOAD_PROGRESS)
                    val scene7 = activity.scene
                    val bundle3 = Bundle()
                    bundle3.putBoolean("allow_mobile_network", true)
                    DownloadUi.dispatchSceneAgreed(scene7, bundle3)
                }
            }
            // Confirming the progress dialog moves the download to a notification. checkPermission
            // returns non-zero when POST_NOTIFICATIONS is not granted. In that case the permission
            // is requested with request code 100 and the activity stays open, so the user has to
            // confirm again.
            DownloadDialogType.DOWNLOAD_PROGRESS -> {
                // 没有通知权限时先申请权限
                if (activity.checkPermission(
                        "android.permission.POST_NOTIFICATIONS",
                        Process.myPid(),
                        Process.myUid()
                    ) != 0
                ) {
                    ActivityCompat.requestPermissions(
                        activity,
                        arrayOf("android.permission.POST_NOTIFICATIONS"),
                        100
                    )
                    return
                }
                val applicationContext = activity.applicationContext
                val downloadRequest2 = activity.downloadRequest!!
                // With the permission granted, the download continues in a notification and the
                // activity closes.
                DownloadUi.showDownloadNotification(applicationContext, downloadRequest2)
                activity.dismissAndFinish()
            }
            // The space dialog only closes. When onConfirm switched to it, the failure had already
            // been dispatched.
            DownloadDialogType.DOWNLOAD_SPACE_INSUFFICIENT -> {
                activity.dismissAndFinish()
                return
            }
        }
    }

    /**
     * Reports a failure only for a dismissal that neither onConfirm nor onCancel preceded, and
     * only for types other than the space and progress dialogs. Example: dismissing
     * DOWNLOAD_CONFIRM without either action leaves the flag false, so failure 10726 is dispatched
     * and the activity closes.
     */
    fun onDismiss() {
        if (!(tokenCache as Ref.BooleanRef).element) {
            val type = dbHelper as DownloadDialogType?
            if (type != DownloadDialogType.DOWNLOAD_SPACE_INSUFFICIENT && type != DownloadDialogType.DOWNLOAD_PROGRESS) {
                Logger.error("DownloadDialogActivity", "showDialog $type onDismiss unexpectedly!")
                val activity: DownloadDialogActivity = appIdMap as DownloadDialogActivity
                DownloadUi.dispatchSceneFailure(10726, activity.scene)
                activity.dismissAndFinish()
            }
        }
    }

    /**
     * Walks the code points of charSequence from cursorIndex toward cursorEndIndex through the
     * emoji tree. Each complete sequence is reported to callback.onMatch with its start and
     * exclusive end, and the method returns callback.result(). cursorIndex must lie inside the
     * text, because the first code point is read before any bounds check. A sequence that
     * updateGlyphState says can already be drawn is skipped unless rtl is true.
     */
    fun processEmojiSequence(
        charSequence: CharSequence,
        cursorIndex: Int,
        cursorEndIndex: Int,
        maxGlyphWalk: Int,
        rtl: Boolean,
        callback: EmojiMatchCallback
    ): Any? {
        // A new matcher is built for each call, starting at the tree root held in the
        // MonitorConfigManager's storage.
        val context = EmojiTreeMatcher((appIdMap as MonitorConfigManager).storage as EmojiTreeNode)
        var index = cursorIndex
        var codePoint = Character.codePointAt(charSequence, index)
        var keepGoing = true
        var emojiCount = 0
        // Each pass of the outer loop starts a new match attempt at the current index.
        outer@ while (true) {
            val start = index
            // The walk stops at cursorEndIndex, after maxGlyphWalk reported sequences, or once
            // callback.onMatch returns false.
            while (index < cursorEndIndex && emojiCount < maxGlyphWalk && keepGoing) {
                // This is the child of the current node for this code point, or null when the tree
                // has no such branch.
                val children = context.c.children
                val node: EmojiTreeNode? = if (children == null) {
                    null
                } else {
                    children.get(codePoint) as EmojiTreeNode?
                }
                // 1: 重置匹配, 2: 继续匹配, 3: 匹配到完整的 emoji
                val action: Int
                // When context.a is not 2, a child for the code point enters the tree with action
                // 2, and no child gives action 1.
                if (context.a != 2) {
                    if (node == null) {
                        context.a()
                        action = 1
                    } else {
                        context.a = 2
                        context.c = node
                        context.f = 1
                        action = 2
                    }
                } else if (node != null) {
                    context.c = node
                    context.f++
                    action = 2
                } else if (codePoint == 65038) {
                    context.a()
                    action = 1
                } else if (codePoint != 65039) {
                    val current = context.c
                    if (current.emoji != null) {
                        if (context.f == 1) {
                            if (!context.b()) {
                                context.a()
                                action = 1
                            } else {
                                context.d = context.c
                                context.a()
                                action = 3
                            }
                        } else {
                            context.d = current
                            context.a()
                            action = 3
                        }
                    } else {
                        context.a()
                        action = 1
                    }
                } else {
                    action = 2
                }
                context.e = codePoint
                // Example: for code points X, Y, Z where X then Y reaches a node with an emoji and
                // Y has no child for Z, X and Y give action 2 and Z gives action 3. The match
                // covers only X and Y, because Z is not consumed and starts the next attempt.
                if (action != 1) {
                    if (action != 2) {
                        if (action != 3) {
                            continue
                        }
                        // When rtl is false and updateGlyphState is true, the match is dropped
                        // without calling onMatch or counting it, and scanning resumes at index.
                        if (!rtl && updateGlyphState(charSequence, start, index, context.d.emoji)) {
                            continue@outer
                        }
                        // Reported matches count toward maxGlyphWalk, and a false return from
                        // onMatch stops the walk.
                        keepGoing = callback.onMatch(charSequence, start, index, context.d.emoji)
                        emojiCount++
                        continue@outer
                    }
                    index += Character.charCount(codePoint)
                    if (index < cursorEndIndex) {
                        codePoint = Character.codePointAt(charSequence, index)
                    }
                    continue
                }
                // Action 1 rewinds to one code point past where the attempt began. A failed long
                // attempt therefore does not skip text that could start another sequence; for
                // example, a surrogate pair at 5 moves index to 7.
                index = Character.charCount(Character.codePointAt(charSequence, start)) + start
                if (index < cursorEndIndex) {
                    codePoint = Character.codePointAt(charSequence, index)
                }
                continue@outer
            }
            // A match still in progress when the range ends is reported under the same emoji,
            // count, length and glyph rules. The return value of this onMatch call is not kept.
            if (context.a == 2 && context.c.emoji != null && (context.f > 1 || context.b()) && emojiCount < maxGlyphWalk && keepGoing
                && (rtl || !updateGlyphState(charSequence, start, index, context.c.emoji))
            ) {
                callback.onMatch(charSequence, start, index, context.c.emoji)
            }
            // The outer loop reaches this point only once; the result is whatever callback.result()
            // returns.
            return callback.result()
        }
    }

    /**
     * Returns true when glyphChecker.paint.hasGlyph accepts the text from start until end. With
     * rtl false, processEmojiSequence then skips that match.
     */
    fun updateGlyphState(text: CharSequence, start: Int, end: Int, emojiMetadata: EmojiMetadataEntry): Boolean {
        // The low two bits of emojiMetadata.glyphState hold the result: 0 until checked, then 2 if hasGlyph
        // returned true and 1 otherwise. The bit with value 4 is kept. So hasGlyph runs at most
        // once per metadata object.
        if ((emojiMetadata.glyphState and 3) == 0) {
            val glyphChecker = dbHelper as PaintGlyphChecker
            val metadataItem = emojiMetadata.item()
            // 读取 metadata 偏移 8 处的字段, 结果未使用
            val offset = metadataItem.a(8)
            if (offset != 0) {
                (metadataItem.d as ByteBuffer).getShort(offset + metadataItem.a)
            }
            // The builder held in PaintGlyphChecker.builder is created on first use and cleared
            // before each use, so the checked text is exactly start until end.
            val builderHolder = PaintGlyphChecker.builder
            if (builderHolder.get() == null) {
                builderHolder.set(StringBuilder())
            }
            val builder = builderHolder.get() as StringBuilder
            builder.setLength(0)
            for (index in start until end) {
                builder.append(text[index])
            }
            val hasGlyph = glyphChecker.paint.hasGlyph(builder.toString())
            val cacheBits = emojiMetadata.glyphState and 4
            emojiMetadata.glyphState = if (hasGlyph) cacheBits or 2 else cacheBits or 1
        }
        return (emojiMetadata.glyphState and 3) == 2
    }

    /**
     * Sets the container to the content size, restores its minimums and runs layout for the given
     * pass. ConstraintWidget.setWidth and setHeight raise a size below the current minimum, so the
     * minimums are zeroed first. Example: minWidth 100 and contentWidth 80 leave the width at 80
     * and minWidth back at 100. Layout runs on the container held in dbHelper, not on the
     * container argument.
     */
    fun applyWidgetDimensions(
        container: ConstraintWidgetContainer,
        pass: Int,
        contentWidth: Int,
        contentHeight: Int
    ) {
            val left: Int = container.minWidth
            val top: Int = container.minHeight
            container.minWidth = 0
            container.minHeight = 0
            container.setWidth(contentWidth)
            container.setHeight(contentHeight)
            // Negative saved minimums are restored as 0.
            if (left < 0) {
                container.minWidth = 0
            } else {
                container.minWidth = left
            }
            if (top < 0) {
                container.minHeight = 0
            } else {
                container.minHeight = top
            }
            val layoutContainer = dbHelper as ConstraintWidgetContainer
            layoutContainer.setPass(pass)
            layoutContainer.layout()
    }

    /**
     * Fills the reused Measure object from the widget's current behaviours and size, lets measurer
     * measure it, and copies the measured width, height and baseline back onto the widget. It
     * returns whether the measurer asked for a solver pass. Because the same Measure object is
     * shared, its values hold only until the next call.
     */
    fun measureWidget(measureFlags: Int, widget: ConstraintWidget?, measurer: BasicMeasure.Measurer?): Boolean {
        val behaviours: Array<DimensionBehaviour> = widget!!.mListDimensionBehaviors
        val measureSpec = appIdMap as BasicMeasure.Measure
        // Index 0 is the horizontal behaviour and index 1 the vertical one.
        measureSpec.horizontalBehavior = behaviours[0]
        measureSpec.verticalBehavior = behaviours[1]
        measureSpec.horizontalDimension = widget.getWidth()
        measureSpec.verticalDimension = widget.getHeight()
        measureSpec.measuredNeedsSolverPass = false
        measureSpec.measureStrategy = measureFlags
        val dim1FixedDim2Ratio: Boolean =
            measureSpec.horizontalBehavior === DimensionBehaviour.MATCH_CONSTRAINT
        val dim1FixedDim2RatioDimen: Boolean =
            measureSpec.verticalBehavior === DimensionBehaviour.MATCH_CONSTRAINT
        // A MATCH_CONSTRAINT side with a positive dimension ratio and a resolved default of 4 is
        // measured as FIXED at the widget's current size.
        val dim1IsMatchConstrainWidth = dim1FixedDim2Ratio && widget.mDimensionRatio > 0.0f
        val dim2IsMatchConstrainWidth = dim1FixedDim2RatioDimen && widget.mDimensionRatio > 0.0f
        val horizontalBehavior: IntArray = widget.mResolvedMatchConstraintDefault
        if (dim1IsMatchConstrainWidth &&
            horizontalBehavior[0] == 4
        ) {
            measureSpec.horizontalBehavior = DimensionBehaviour.FIXED
        }
        if (dim2IsMatchConstrainWidth && horizontalBehavior[1] == 4) {
            measureSpec.verticalBehavior = DimensionBehaviour.FIXED
        }
        measurer!!.measure(widget, measureSpec)
        widget.setWidth(measureSpec.measuredWidth)
        widget.setHeight(measureSpec.measuredHeight)
        widget.setHasBaseline(measureSpec.measuredHasBaseline)
        widget.setBaselineDistance(measureSpec.measuredBaseline)
        // measureStrategy is reset to 0 after the call, so the shared object does not carry the
        // flags into its next use.
        measureSpec.measureStrategy = 0
        return measureSpec.measuredNeedsSolverPass
    }

    /**
     * Rebuilds the list in tokenCache from the container's direct children that are
     * MATCH_CONSTRAINT in either direction, keeping child order. It then marks the container's
     * dependency graph invalid.
     */
    fun collectMatchConstraintWidgets(container: ConstraintWidgetContainer?) {
        (tokenCache as ArrayList<ConstraintWidget>).clear()
        // A null container throws here, after the list has already been cleared.
        val size: Int = container!!.children.size
        for (i in 0 until size) {
            val widget = container.children[i] as ConstraintWidget
            val heightBehavior: DimensionBehaviour = widget.mListDimensionBehaviors[0]
            val widthBehavior: DimensionBehaviour = widget.mListDimensionBehaviors[1]
            if (heightBehavior == DimensionBehaviour.MATCH_CONSTRAINT ||
                widthBehavior == DimensionBehaviour.MATCH_CONSTRAINT
            ) {
                (tokenCache as ArrayList<ConstraintWidget>).add(widget)
            }
        }
        container.mDependencyGraph.invalidateGraph()
    }

}
