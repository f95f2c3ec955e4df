/*
 * Keeps per-day discard counts of exceeded memory events in a SQLite table, and lets the same
 * object act as a menu, panel, picker, registry, toolbar or transition callback depending on what
 * its single delegate field holds. getInstance builds the shared database instance once: it pairs
 * it with a database helper and prunes rows older than the retention window before publishing it.
 * addExceedDiscardInfo merges a map of counts into one day's rows inside a transaction.
 * queryExceedDiscardInfo reads back earlier days grouped by date and region. Every method casts
 * delegate to the type it needs, so a method called on an instance holding another delegate type
 * throws a ClassCastException unless that method catches it.
 */
package app.channel

import actionbar.MenuDispatcher
import android.content.ContentResolver
import android.content.ContentValues
import android.database.Cursor
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteBlobTooBigException
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.text.TextUtils
import android.view.MenuItem
import android.view.View
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.appcompat.widget.ToolbarMenuClickHandler
import androidx.appcompat.widget.PanelMenuPresenter
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentHostCallback
import animation.LeftViewTransition
import animation.RightViewTransition
import animation.ViewTransition
import app.context.AppUtil
import cache.ClearableCache
import app.ai.format.TextHelper
import app.database.AppDataDbHelper
import app.download.SystemDownloads
import app.log.OneTrackUtil
import menu.PanelCallback
import menu.PreloadSession
import menu.SubMenuSession
import model.ExceedDiscardInfo
import app.ai.track.IdLock
import util.Converter
import java.util.concurrent.ConcurrentHashMap
import miuix.appcompat.internal.app.widget.ActionBarContainer
import miuix.appcompat.internal.app.widget.ActionBarImpl
import miuix.appcompat.widget.MenuItemClickListener
import miuix.pickerwidget.widget.NumberPicker
import miuix.pickerwidget.widget.TimePicker
import miuix.pickerwidget.widget.ValueChangeListener
import miuix.view.h_2

/*
   Stores discard counts of exceeded memory events in the memory_exceed_info table
   of ot_profiler_monitor.db. Depending on what [delegate] holds, the same class also
   serves as a menu, picker, registry and animation callback.
*/
class ProfilerMonitorDbManager : MenuItemClickListener, ToolbarMenuClickHandler, PanelCallback, Converter, ClearableCache, h_2, ValueChangeListener {
    /**
     * Holds the object each method works through: a database helper, a map, a presenter, a
     * fragment, a dispatcher, a picker, an action bar, a transition or an id array. For the
     * database methods the helper is also the monitor that the writers lock on. Only the
     * constructors, getInstance and startAnimation assign it.
     */
    @JvmField
    var delegate: Any? = null

    /**
     * Wraps an already built delegate; the caller chooses which of the roles this instance can
     * serve.
     */
    constructor(delegate: Any?) {
        this.delegate = delegate
    }

    override fun onPanelChanged(menu: PreloadSession, closeAll: Boolean) {
        // A submenu closes its whole root menu before the change is passed on to the presenter's callback, which may be
        // null.
        if (menu is SubMenuSession) {
            (menu as SubMenuSession).parentMenu.getRootMenu().close(false)
        }

        // The delegate must be a PanelMenuPresenter; a null delegate fails at the non-null
        // assertion on the next line.
        val presenter: PanelMenuPresenter? = this.delegate as PanelMenuPresenter?
        val callback: PanelCallback? = presenter!!.callback
        if (callback != null) {
            callback.onPanelChanged(menu, closeAll)
        }

    }

    /**
     * Prefers the registry of the fragment's host when that host owns one. Otherwise it falls back
     * to the activity, and requireActivity throws if the fragment is not attached.
     */
    override fun resolveRegistry(input: Any?): ActivityResultRegistry {
        input as Void?
        val fragment: Fragment = this.delegate as Fragment
        val host: Any? = fragment.host
        if (host is ActivityResultRegistryOwner) {
            return host.activityResultRegistry
        } else {
            return fragment.requireActivity().activityResultRegistry
        }
    }

    /**
     * Leaves delegate null; getInstance creates the instance this way and sets the database helper
     * right after.
     */
    constructor() {
    }

    /**
     * Empties the table for every date while holding the helper's monitor, the same lock that
     * deleteByDate and addExceedDiscardInfo take, so the three never interleave. A failed delete
     * is only logged. A delegate that is not a helper throws before the lock is taken.
     */
    fun deleteAll() {
        val lock: AppDataDbHelper = this.delegate as AppDataDbHelper
        synchronized(lock, {
            try {
                val helper: AppDataDbHelper? = this.delegate as AppDataDbHelper?
                val database: SQLiteDatabase? = helper!!.writableDatabase
                database!!.delete(
                    "memory_exceed_info",
                    null,
                    null
                )
                OneTrackUtil.logDebug("ProfilerMonitorDBManager", "delete table memory_exceed_info")
            } catch (e: java.lang.Exception) {
                var message: StringBuilder? = StringBuilder()
                message!!.append("deleteAllInTable failed with ")
                message!!.append(e.message)
                OneTrackUtil.logError("ProfilerMonitorDBManager", message!!.toString())
            }

            return
        })
    }

    /**
     * Removes only the rows whose date equals the given key. The key is bound as its string form,
     * so a date of 5 is passed as the argument "5". Failures are logged, not thrown.
     */
    fun deleteByDate(date: Int) {
        val lock: AppDataDbHelper = this.delegate as AppDataDbHelper
        synchronized(lock, {
            try {
                val helper: AppDataDbHelper? = this.delegate as AppDataDbHelper?
                helper!!.writableDatabase
                    .delete("memory_exceed_info", "date = ? ", arrayOf(date.toString()))
                var message: StringBuilder? = StringBuilder()
                message!!.append("delete data in date ")
                message!!.append(date)
                message!!.append(" of table memory_exceed_info")
                OneTrackUtil.logDebug("ProfilerMonitorDBManager", message!!.toString())
            } catch (e: java.lang.Exception) {
                var message: StringBuilder? = StringBuilder()
                message!!.append("deleteSingleDay failed with ")
                message!!.append(e.message)
                OneTrackUtil.logError("ProfilerMonitorDBManager", message!!.toString())
            }

        })
    }

    // Kind 14 backs getOrCreateEntry with a concurrent map; any other kind uses a linked map.
    constructor(kind: Int) {
        if (kind == 14) {
            this.delegate = ConcurrentHashMap<Any, Any>()
        } else {
            this.delegate = LinkedHashMap<Any, Any>()
        }

    }

    /**
     * Returns false for the presenter's own root menu, so only submenus reach the outer callback.
     * Any other menu is cast to SubMenuSession and throws if it is not one. Without a callback the
     * result is false.
     */
    override fun onPanelSelected(menu: PreloadSession): Boolean {
        val presenter: PanelMenuPresenter? = this.delegate as PanelMenuPresenter?
        if (menu === presenter!!.menu) {
            return false
        } else {
            (menu as SubMenuSession).menuItem.javaClass
            val callback: PanelCallback? = presenter.callback
            return if (callback != null) callback.onPanelSelected(menu) else false
        }
    }

    /**
     * Forwards every click to the dispatcher's callback as a selection, with 0 as the first
     * argument.
     */
    override fun onMenuItemClick(item: MenuItem) {
        val dispatcher: MenuDispatcher? = this.delegate as MenuDispatcher?
        dispatcher!!.callback.onMenuItemSelected(0, item)
    }

    /**
     * Merges counts keyed as appId_eventName into the rows for one date. All work runs under the
     * helper lock in a single transaction. setTransactionSuccessful is reached only when the loop
     * finishes without an exception, so a failure part way through leaves the transaction
     * unmarked. Errors from the cast or from opening the database are caught by the outer handler
     * and logged.
     */
    fun addExceedDiscardInfo(date: Int, map: HashMap<String, Long>) {
        try {
            val lockAddMap = this.delegate as AppDataDbHelper
            synchronized(lockAddMap) {
                // 获取可写的数据库连接
                val database = (this.delegate as AppDataDbHelper).writableDatabase
                // 启用事务模式
                database.beginTransaction()

                try {
                    // 查询总行数
                    var total = 0L
                    try {
                        // If this count fails, total stays 0, and the cap check then treats the
                        // day as empty.
                        total = DatabaseUtils.queryNumEntries(
                            database,
                            "memory_exceed_info",
                            "date=?",
                            arrayOf(date.toString())
                        )
                    } catch (e: Exception) {
                        OneTrackUtil.logDebug("ProfilerMonitorDBManager", "dataTotalRows Exception e:" + e.message)
                    }

                    // 判断是否达到最大行数
                    var isReachMaxCount = total >= 2000

                    // 遍历 map 中的每个条目
                    for ((key, value) in map) {
                        // 解析 key 以获取 appId 和 eventName
                        val parts = key.split("_", limit = 2)
                        // The split has a limit of 2, so it breaks only at the first underscore:
                        // "a_b_c" gives app id "a" and event "b_c", and a key with no underscore
                        // gets the event "unknown_eventName".
                        val strAppId = if (parts.isNotEmpty()) parts[0] else "unknown_appId"
                        val strEventName = if (parts.size > 1) parts[1] else "unknown_eventName"

                        // 查询当前的 discard_count
                        val discardCount = queryDiscardCount(date, database, strAppId, strEventName)

                        // 如果记录存在，则更新记录
                        if (discardCount >= 0) {
                            // Counts accumulate: a stored 3 plus an incoming 5 writes 8. The
                            // timestamp of an existing row is not touched by the update.
                            val newDiscardCount = discardCount + value
                            val values = ContentValues().apply {
                                put("discard_count", newDiscardCount)
                            }
                            database.update(
                                "memory_exceed_info",
                                values,
                                "app_id = ? AND date = ? AND event_name = ?",
                                arrayOf(strAppId, date.toString(), strEventName)
                            )
                        } else if (!isReachMaxCount) {
                            // 如果记录不存在且未达到最大行数，则插入新记录
                            val values = ContentValues().apply {
                                put("app_id", strAppId)
                                put("date", date)
                                put("event_name", strEventName)
                                put("discard_count", value)
                                // The insert time is recorded only when the row is first created.
                                put("timestamp", System.currentTimeMillis())
                            }
                            database.insert("memory_exceed_info", null, values)
                            // total also counts the inserts of this call, so the cap of 2000 rows
                            // per date holds within a single merge. With 1999 rows stored, the
                            // first new key is inserted and every later new key is only logged,
                            // while existing keys still update.
                            total++
                            isReachMaxCount = total >= 2000
                        } else {
                            // 如果达到最大行数，则记录日志
                            OneTrackUtil.logDebug("ProfilerMonitorDBManager", "ExceedDiscard isRowCount over, date:$date")
                        }
                    }
                    // 设置事务成功标记
                    database.setTransactionSuccessful()
                } catch (e: Exception) {
                    // Logs the error and falls through to finally with the transaction left
                    // unmarked.
                    OneTrackUtil.logError("ProfilerMonitorDBManager", "addExceedDiscardInfoToDatabase insert error: " + e.message)
                } finally {
                    // 结束事务
                    OneTrackUtil.endTransactionSafely(database)
                }
            }
        } catch (e: Exception) {
            // Catches failures before the transaction starts, such as a delegate that is not a
            // database helper.
            TextHelper.logExceptionMessage(e, StringBuilder("addExceedDiscardInfoToDatabase error: "), "ProfilerMonitorDBManager")
        }
    }

    /**
     * Deletes the rows whose date key falls before the key that getDateStringOffset returns for
     * MESSAGE_TTL_DAYS. The query only checks whether any such row exists before the delete runs.
     * It takes no lock itself; getInstance calls it while holding the helper's monitor.
     */
    fun deleteObsoleteRecords() {
        var cursor: Cursor? = null
        try {
            val db = (this.delegate as AppDataDbHelper).writableDatabase
            val obsoleteTimestamp = OneTrackUtil.getDateStringOffset(MESSAGE_TTL_DAYS).toString()
            cursor = db.query(
                "memory_exceed_info",
                arrayOf(TIME_COLUMN_DATE),
                "$TIME_COLUMN_DATE < ? ",
                arrayOf(obsoleteTimestamp),
                null,
                null,
                "$TIME_COLUMN_DATE ASC"
            )
            if (cursor.count != 0) {
                val num = db.delete(
                    "memory_exceed_info",
                    "$TIME_COLUMN_DATE < ? ",
                    arrayOf(obsoleteTimestamp)
                )
                OneTrackUtil.logDebug("ProfilerMonitorDBManager", "*** deleted obsolete item count=$num")
            }
            // The remaining count comes from totalRowCount, so a count failure logs -1 here.
            OneTrackUtil.logDebug(
                "ProfilerMonitorDBManager",
                "memory_exceed_info, after delete obsolete record remains=" + totalRowCount
            )
        } catch (exception: Exception) {
            OneTrackUtil.logError("ProfilerMonitorDBManager", "deleteMessages failed with $exception")
        } finally {
            // Closes the cursor whether the query succeeded, threw, or was never assigned.
            OneTrackUtil.closeCursor(cursor)
        }
    }

    /**
     * Returns one IdLock per id and creates it on the first request, so repeated calls with the
     * same id get the same object to synchronize on. The delegate must be the concurrent map that
     * the kind-14 constructor creates.
     */
    @Synchronized
    fun getOrCreateEntry(id: String): IdLock {
        return (this.delegate as ConcurrentHashMap<String, IdLock>).computeIfAbsent(id) { IdLock(Object(), id) }
    }

    /**
     * Counts the rows of every date. A failure returns -1, which callers can tell apart from an
     * empty table (0).
     */
    val totalRowCount: Long
        get() {
            try {
                val db = (this.delegate as AppDataDbHelper).readableDatabase
                return DatabaseUtils.queryNumEntries(
                    db, "memory_exceed_info"
                )
            } catch (t: Exception) {
                TextHelper.logExceptionMessage(t, StringBuilder("getTotalNumberSync error: "), "ProfilerMonitorDBManager")
            }
            return -1
        }

    /**
     * When delegate is null, fromLeft picks a left or a right transition; a non-null delegate is
     * used as the transition as it is. Clearing delegate afterwards makes the next call choose
     * again from its own fromLeft.
     */
    fun startAnimation(adapter: View, fromLeft: Boolean, view: View, listener: miuix.appcompat.app.TransitionEndListener) {
        if ((this.delegate as ViewTransition?) == null) {
            if (fromLeft) {
                this.delegate = LeftViewTransition()
            } else {
                this.delegate = RightViewTransition()
            }
        }
        (this.delegate as ViewTransition).animate(adapter, view, listener)
        this.delegate = null
    }

    /**
     * Only a step from 11 to 12 or from 12 to 11 enters the inner branch; 10 to 11, for example,
     * does not. a() runs after every change.
     */
    override fun onValueChange(picker: NumberPicker, oldVal: Int, newVal: Int) {
        val timePicker: TimePicker? = this.delegate as TimePicker?
        if (!timePicker!!.a) {
            if (oldVal == 11 && newVal == 12 || oldVal == 12 && newVal == 11) {
                var toggled: Boolean = timePicker.b
                toggled = !toggled
                timePicker.b = toggled
                timePicker.b()
            }
        }

        timePicker!!.a()

    }

    /**
     * Passes the offset to the action bar's container and requests a new layout so that it takes
     * effect. When there is no container, nothing happens.
     */
    fun setCoordinatedOffsetY(offset: Int) {
        val host: ActionBarImpl? = this.delegate as ActionBarImpl?
        val container: ActionBarContainer? = host!!.views.container
        if (container != null) {
            container.setCoordinatedOffsetYInSearchModeAnimation(offset)
            host.views.container.requestLayout()
        }

    }

    companion object {
        /**
         * Volatile so that the unlocked null check in getInstance sees a fully published manager.
         */
        @Volatile
        @JvmField
        var instance: ProfilerMonitorDbManager? = null
        private const val COLUMN_APP_ID = "app_id"
        private const val COLUMN_CREATE_TIME = "timestamp"
        private const val COLUMN_DISCARD_COUNT = "discard_count"
        private const val COLUMN_EVENT_NAME = "event_name"
        /**
         * Read by queryExceedDiscardInfo's column check, so rows are kept only when the table has
         * this column.
         */
        private const val COLUMN_PACKAGE_NAME = "pkg"
        /**
         * The retention window that deleteObsoleteRecords passes to getDateStringOffset.
         */
        private const val MESSAGE_TTL_DAYS = 14
        private const val TABLE_EXCEED_INFO_NAME = "memory_exceed_info"
        private const val TIME_COLUMN_DATE = "date"

        /**
         * Double-checked locking: once the instance exists, the volatile read skips the class
         * lock. The helper is attached and old rows are pruned before instance is assigned, so no
         * caller sees a manager without its helper. Pruning runs only when the instance is first
         * created.
         */
        @JvmStatic
        fun getInstance(): ProfilerMonitorDbManager {
            if (instance == null) {
                synchronized(ProfilerMonitorDbManager::class.java) {
                    if (instance == null) {
                        val profilerMonitorDbManager = ProfilerMonitorDbManager()
                        val context = AppUtil.getSafeContext()
                        profilerMonitorDbManager.delegate =
                            AppDataDbHelper(context, "ot_profiler_monitor.db", null, 1, 8)
                        synchronized((profilerMonitorDbManager.delegate as AppDataDbHelper)) {
                            profilerMonitorDbManager.deleteObsoleteRecords()
                        }
                        instance = profilerMonitorDbManager
                    }
                }
            }
            return instance!!
        }

        /**
         * Reads every row dated before today's key, newest date first, and nests the rows as date,
         * then region, then list. The region comes from the isOverseas argument and not from the
         * row, so every row goes under "o" or every row under "p". Returns an empty map when
         * nothing matches and null on failure.
         */
        @JvmStatic
        fun queryExceedDiscardInfo(dbManager: ProfilerMonitorDbManager, isOverseas: Boolean): HashMap<Int, HashMap<String, java.util.ArrayList<ExceedDiscardInfo>>>? {
            var cursor: Cursor? = null
            val regionType = if (isOverseas) "o" else "p"
            try {
                val db = (dbManager.delegate as AppDataDbHelper).readableDatabase
                cursor = db.query(
                    TABLE_EXCEED_INFO_NAME,
                    null,
                    "$TIME_COLUMN_DATE < ? ",
                    arrayOf(OneTrackUtil.getDateStringOffset(0).toString()),
                    null,
                    null,
                    "$TIME_COLUMN_DATE DESC"
                )
                val resultMap = HashMap<Int, HashMap<String, java.util.ArrayList<ExceedDiscardInfo>>>()
                if (cursor != null && cursor.moveToFirst()) {
                    val indexDate = cursor.getColumnIndex(TIME_COLUMN_DATE)
                    val indexAppId = cursor.getColumnIndex(COLUMN_APP_ID)
                    val indexPkg = cursor.getColumnIndex(COLUMN_PACKAGE_NAME)
                    val indexEventName = cursor.getColumnIndex(COLUMN_EVENT_NAME)
                    val indexDiscard = cursor.getColumnIndex(COLUMN_DISCARD_COUNT)
                    val indexTimestamp = cursor.getColumnIndex(COLUMN_CREATE_TIME)
                    while (true) {
                        // Column indexes are fixed for the whole cursor, so either every row
                        // passes this check or every row is skipped with a warning.
                        if (indexDate != -1 && indexAppId != -1 && indexPkg != -1 && indexEventName != -1 && indexDiscard != -1 && indexTimestamp != -1) {
                            val date = cursor.getInt(indexDate)
                            val strAppId = cursor.getString(indexAppId)
                            val strPkg = cursor.getString(indexPkg)
                            val strEventName = cursor.getString(indexEventName)
                            val value = cursor.getLong(indexDiscard)
                            val timestamp = cursor.getLong(indexTimestamp)
                            // putIfAbsent followed by a lookup makes sure that each date and
                            // region has exactly one list, and later rows append to it.
                            resultMap.putIfAbsent(date, HashMap())
                            val typeMap = resultMap[date] as HashMap<String, java.util.ArrayList<ExceedDiscardInfo>>
                            typeMap.putIfAbsent(regionType, ArrayList())
                            val exceedList = typeMap[regionType] as java.util.ArrayList<ExceedDiscardInfo>
                            exceedList.add(ExceedDiscardInfo(strAppId, strEventName, value, timestamp))
                        } else {
                            OneTrackUtil.logWarn("ProfilerMonitorDBManager", "getExceedDiscardInfoFromDB: missing column index, skip this row")
                        }
                        if (!cursor.moveToNext()) {
                            break
                        }
                    }
                    return resultMap
                }
                OneTrackUtil.logDebug("ProfilerMonitorDBManager", "getExceedDiscardInfoFromDB: no data found")
                return resultMap
            } catch (e: SQLiteBlobTooBigException) {
                OneTrackUtil.logErrorWithThrowable(  "ProfilerMonitorDBManager",  "blob of table memory_exceed_info is too big ***", e)
                // A blob that is too big wipes the table for every date, not just the failing row,
                // and the method then returns null.
                dbManager.deleteAll()
            } catch (t: Exception) {
                val stringBuilder = StringBuilder()
                stringBuilder.append("getExceptionInfoFromDB failed with ")
                stringBuilder.append(t.message)
                OneTrackUtil.logError("ProfilerMonitorDBManager", stringBuilder.toString())
            } finally {
                OneTrackUtil.closeCursor(cursor)
            }
            return null
        }

        //Queries the discard count of a specific app and event on the given date, or -1 if there is none
        @JvmStatic
        fun queryDiscardCount(date: Int, database: SQLiteDatabase, strAppId: String, strEventName: String): Int {
            var cursor: Cursor? = null
            try {
                cursor = database.query(
                    TABLE_EXCEED_INFO_NAME,
                    arrayOf(COLUMN_DISCARD_COUNT),
                    "$TIME_COLUMN_DATE=? AND $COLUMN_APP_ID=? AND $COLUMN_EVENT_NAME=?",
                    arrayOf(date.toString(), strAppId, strEventName),
                    null,
                    null,
                    null
                )
                // Only the first matching row is read; any further rows with the same date, app
                // and event are ignored.
                if (cursor.moveToNext()) {
                    val indexDiscardCount = cursor.getColumnIndex(COLUMN_DISCARD_COUNT)
                    if (indexDiscardCount != -1) {
                        return cursor.getInt(indexDiscardCount)
                    }
                    OneTrackUtil.logDebug("ProfilerMonitorDBManager", "getColumnIndex failed: discard_count not exist")
                }
            } catch (e: Exception) {
                OneTrackUtil.logError("ProfilerMonitorDBManager", "getExceedDiscardInfoInDB failed: " + e.message)
            } finally {
                OneTrackUtil.closeCursor(cursor)
            }
            // The same -1 covers no row, a missing column and an exception, so callers cannot tell
            // these apart.
            return -1
        }
    }

    /**
     * Builds the selection by joining the clauses with AND: an id filter when the delegate holds a
     * LongArray, then the deleted != '1' clause, which is always added. Without ids the selection
     * is only deleted != '1'. Results are sorted by lastmod, newest first, and uri must be
     * non-null.
     */
    fun queryActiveEntries(resolver: ContentResolver, projection: Array<String?>?, uri: Uri?): Cursor? {
        val clauses: java.util.ArrayList<String?> = java.util.ArrayList<String?>()
        val ids: LongArray? = this.delegate as LongArray?
        var selectionArgs: Array<String?>?
        if (ids != null) {
            clauses.add(SystemDownloads.idSelection(ids))
            // The arguments come from the same array as the id clause, so they line up with its
            // placeholders.
            selectionArgs = SystemDownloads.buildIdSelectionArgs(this.delegate as LongArray)
        } else {
            selectionArgs = null
        }

        if (!TextUtils.isEmpty(null)) {
            clauses.add("entity='null'")
        }

        if (!TextUtils.isEmpty(null)) {
            clauses.add("notificationpackage='null'")
        }

        if (!TextUtils.isEmpty(null)) {
            clauses.add(null)
        }

        clauses.add("deleted != '1'")
        var selection: StringBuilder? = StringBuilder()
        // first keeps AND from being placed before the first clause.
        var first: Boolean = true
        val iterator: Iterator<String?> = clauses.iterator()

        while (true) {
            while (iterator.hasNext()) {
                val clause: String? = iterator.next() as String?
                if (first) {
                    first = false
                } else {
                    selection!!.append(" AND ")
                }

                selection!!.append(clause)
            }

            return resolver.query(uri!!, projection, selection.toString(), selectionArgs, "lastmod " + "DESC")
        }
    }
}
