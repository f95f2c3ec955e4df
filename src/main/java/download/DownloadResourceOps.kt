/*
 * Bundles several database operations behind one callback type: invoke receives an item, usually
 * the SQLiteConnection from performBlocking, and kind decides what first and second mean. Kind 0
 * reads a download_table row by fileId, kind 4 lists local_resource rows by id, and kinds 1, 2, 3
 * and 5 hand an entity to the insertAdapter of the DAO they were given. Any other kind turns the
 * object into a predicate over sequence items, with first holding a shared flag. Query branches
 * close their statement in a finally block; insert branches leave statement handling to the
 * adapter.
 */
package download

import androidx.room.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteConnection
import app.storage.converter.ResourceTypeConverter
import app.resource.RemoteResource
import app.storage.dao.AiConfigDao
import app.storage.dao.AiConfigEntity
import app.storage.dao.LocalResourceDao
import app.storage.dao.LocalResourceEntity
import app.storage.dao.ResourceDao
import com.xiaomi.aiservice.configuration.base.ResScheme
import com.xiaomi.aiservice.configuration.base.ResType
import com.xiaomi.taiyi.download.core.data.DownloadState
import java.util.Locale
import kotlin.jvm.internal.Ref

/**
 * Connection callbacks for the download and resource DAOs; [kind] selects the statement to run.
 */
class DownloadResourceOps : (Any?) -> Any? {
    /**
     * Fixed at construction: the two-argument constructor always sets 1, while the three-argument
     * one accepts any value.
     */
    val kind: Int
    /**
     * Meaning depends on kind: the fileId or id String for 0 and 4, the DownloadEntity for 1, the
     * DAO for 2, 3 and 5, or a Ref.BooleanRef for the predicate. second holds the other operand or
     * the element to drop.
     */
    val first: Any?
    val second: Any?

    constructor(kind: Int, first: Any?, second: Any?) {
        this.kind = kind
        this.first = first
        this.second = second
    }

    /**
     * Stores the entity in first and the owner in second, the reverse of kinds 2, 3 and 5, where
     * first is the DAO and second the entity; swapping them makes the casts in invoke throw
     * ClassCastException.
     */
    constructor(owner: DownloadComponent, entity: DownloadEntity) {
        kind = 1
        second = owner
        first = entity
    }

    /**
     * For kinds 0 to 5, input must be a SQLiteConnection. For any other kind, input is a sequence
     * item and the result is a Boolean: with second = "a" and items "a", "b", "a", the calls
     * return false, true, true. The BooleanRef in first flips on the first match and stays set, so
     * only the first equal item is dropped, and one instance serves a single pass.
     */
    override fun invoke(input: Any?): Any? {
        return when (kind) {
            0 -> {
                val fileId = first as String
                val _connection = input as SQLiteConnection
                // fileId is both the filter and the sort key, so the ordering does not choose
                // among rows sharing this fileId; LIMIT 1 returns whichever comes first, or none.
                val _stmt = _connection.prepare("SELECT * FROM download_table WHERE fileId = ? order by fileId desc limit 1")
                try {
                    _stmt.bindText(1, fileId)
                    val _columnIndexOfFileId = getColumnIndexOrThrow(_stmt, "fileId")
                    val _columnIndexOfDownloadId = getColumnIndexOrThrow(_stmt, "downloadId")
                    val _columnIndexOfState = getColumnIndexOrThrow(_stmt, "state")
                    val _columnIndexOfCode = getColumnIndexOrThrow(_stmt, "code")
                    val _columnIndexOfFileName = getColumnIndexOrThrow(_stmt, "fileName")
                    val _columnIndexOfFileUrl = getColumnIndexOrThrow(_stmt, "fileUrl")
                    val _columnIndexOfFilePath = getColumnIndexOrThrow(_stmt, "filePath")
                    val _columnIndexOfTotalSize = getColumnIndexOrThrow(_stmt, "totalSize")
                    val _columnIndexOfOffsetSize = getColumnIndexOrThrow(_stmt, "offsetSize")
                    val _columnIndexOfSha256 = getColumnIndexOrThrow(_stmt, "sha256")
                    val _columnIndexOfCreateTime = getColumnIndexOrThrow(_stmt, "createTime")
                    val _columnIndexOfModifyTime = getColumnIndexOrThrow(_stmt, "modifyTime")
                    val _columnIndexOfCost = getColumnIndexOrThrow(_stmt, "cost")
                    val _columnIndexOfTimes = getColumnIndexOrThrow(_stmt, "times")
                    val _result: DownloadEntity?
                    if (_stmt.step()) {
                        val _tmpFileId = _stmt.getText(_columnIndexOfFileId)
                        val _tmpDownloadId = _stmt.getLong(_columnIndexOfDownloadId)
                        val _tmpStateText = _stmt.getText(_columnIndexOfState)
                        // Stored states are matched to the enum constants case-insensitively.
                        val _tmpState = DownloadState.valueOf(_tmpStateText.uppercase(Locale.ROOT))
                        val _tmpCode = _stmt.getLong(_columnIndexOfCode).toInt()
                        val _tmpFileName = _stmt.getText(_columnIndexOfFileName)
                        val _tmpFileUrl = _stmt.getText(_columnIndexOfFileUrl)
                        val _tmpFilePath = _stmt.getText(_columnIndexOfFilePath)
                        val _tmpTotalSize = _stmt.getLong(_columnIndexOfTotalSize)
                        val _tmpOffsetSize = _stmt.getLong(_columnIndexOfOffsetSize)
                        val _tmpSha256 = _stmt.getText(_columnIndexOfSha256)
                        val _tmpCreateTime = _stmt.getLong(_columnIndexOfCreateTime)
                        val _tmpModifyTime = _stmt.getLong(_columnIndexOfModifyTime)
                        val _tmpCost = _stmt.getLong(_columnIndexOfCost)
                        val _tmpTimes = _stmt.getLong(_columnIndexOfTimes).toInt()
                        _result = DownloadEntity(
                            fileId = _tmpFileId,
                            downloadId = _tmpDownloadId,
                            state = _tmpState,
                            code = _tmpCode,
                            fileName = _tmpFileName,
                            fileUrl = _tmpFileUrl,
                            filePath = _tmpFilePath,
                            totalSize = _tmpTotalSize,
                            offsetSize = _tmpOffsetSize,
                            sha256 = _tmpSha256,
                            createTime = _tmpCreateTime,
                            modifyTime = _tmpModifyTime,
                            cost = _tmpCost,
                            times = _tmpTimes,
                        )
                    } else {
                        // Null when no row carries this fileId; DownloadComponent.getEntity
                        // returns it unchanged.
                        _result = null
                    }
                    _result
                } finally {
                    _stmt.close()
                }
            }
            1 -> {
                // The insert runs on the connection that performBlocking supplied, so it joins the
                // transaction that putEntity requested.
                val _connection = input as SQLiteConnection
                (second as DownloadComponent).insertAdapter.insert(_connection, first as DownloadEntity)
                Unit
            }
            2 -> {
                // first is the AiConfigDao and second the AiConfigEntity; the DAO's own adapter
                // performs the insert.
                val _connection = input as SQLiteConnection
                (first as AiConfigDao).insertAdapter.insert(_connection, second as AiConfigEntity)
                Unit
            }
            3 -> {
                // Same pattern for a LocalResourceDao and a LocalResourceEntity.
                val _connection = input as SQLiteConnection
                (first as LocalResourceDao).insertAdapter.insert(_connection, second as LocalResourceEntity)
                Unit
            }
            4 -> {
                val id = first as String
                val _connection = input as SQLiteConnection
                // No ORDER BY, so every version of the id comes back in the order SQLite yields
                // them; the kind 3 lookup in ConfigResourceOps is the one that picks the newest.
                val _stmt = _connection.prepare("SELECT * FROM local_resource WHERE id = ?")
                try {
                    _stmt.bindText(1, id)
                    val _columnIndexOfId = getColumnIndexOrThrow(_stmt, "id")
                    val _columnIndexOfVersion = getColumnIndexOrThrow(_stmt, "version")
                    val _columnIndexOfType = getColumnIndexOrThrow(_stmt, "type")
                    val _columnIndexOfScheme = getColumnIndexOrThrow(_stmt, "scheme")
                    val _columnIndexOfUnwrapped = getColumnIndexOrThrow(_stmt, "unwrapped")
                    val _columnIndexOfJsonSource = getColumnIndexOrThrow(_stmt, "jsonSource")
                    val _columnIndexOfProcessTime = getColumnIndexOrThrow(_stmt, "processTime")
                    val _columnIndexOfModifyTime = getColumnIndexOrThrow(_stmt, "modifyTime")
                    val _columnIndexOfAppVersionName = getColumnIndexOrThrow(_stmt, "appVersionName")
                    val _columnIndexOfAppVersionCode = getColumnIndexOrThrow(_stmt, "appVersionCode")
                    val _columnIndexOfOsVersion = getColumnIndexOrThrow(_stmt, "osVersion")
                    val _columnIndexOfAndroidVersion = getColumnIndexOrThrow(_stmt, "androidVersion")
                    val _columnIndexOfOtaVersion = getColumnIndexOrThrow(_stmt, "otaVersion")
                    // Empty, not null, when the id has no rows.
                    val _result = ArrayList<LocalResourceEntity>()
                    while (_stmt.step()) {
                        val _tmpId = _stmt.getText(_columnIndexOfId)
                        val _tmpVersion = _stmt.getLong(_columnIndexOfVersion)
                        val _tmpTypeText = _stmt.getText(_columnIndexOfType)
                        val _tmpType: ResType = ResourceTypeConverter.toResType(_tmpTypeText)
                        val _tmpSchemeText = _stmt.getText(_columnIndexOfScheme)
                        // Parsed with valueOf, so any text that does not exactly name a ResScheme
                        // constant aborts the whole list with IllegalArgumentException; the
                        // finally block still closes the statement.
                        val _tmpScheme = ResScheme.valueOf(_tmpSchemeText)
                        val _tmpUnwrapped = _stmt.getLong(_columnIndexOfUnwrapped).toInt() != 0
                        val _item = LocalResourceEntity(_tmpId, _tmpVersion, _tmpType, _tmpScheme, _tmpUnwrapped)
                        _item.jsonSource = _stmt.getText(_columnIndexOfJsonSource)
                        _item.processTime = _stmt.getLong(_columnIndexOfProcessTime)
                        _item.modifyTime = _stmt.getLong(_columnIndexOfModifyTime)
                        _item.appVersionName = _stmt.getText(_columnIndexOfAppVersionName)
                        _item.appVersionCode = _stmt.getLong(_columnIndexOfAppVersionCode)
                        _item.osVersion = _stmt.getLong(_columnIndexOfOsVersion).toInt()
                        _item.androidVersion = _stmt.getLong(_columnIndexOfAndroidVersion).toInt()
                        _item.otaVersion = _stmt.getText(_columnIndexOfOtaVersion)
                        _result.add(_item)
                    }
                    _result
                } finally {
                    _stmt.close()
                }
            }
            5 -> {
                // first is the ResourceDao and second the RemoteResource, in the same order as
                // kinds 2 and 3.
                val _connection = input as SQLiteConnection
                (first as ResourceDao).insertAdapter.insert(_connection, second as RemoteResource)
                Unit
            }
            // Keeps every item but the first one equal to second (the filter of Sequence.minus).
            else -> (first as Ref.BooleanRef).let { removed ->
                if (!removed.element && input == second) { removed.element = true; false } else true
            }
        }
    }
}
