/*
 * Runs one of two statements on the SQLiteConnection given to invoke; which one is fixed by the
 * constructor that built the object. The downloadId constructor (kind 0) looks up a download_table
 * row and returns a DownloadEntity or null. The id-and-version constructor (kind 1) deletes
 * matching local_resource rows and returns Unit. DownloadComponent.queryByDownloadId uses the
 * first form through performBlocking.
 */
package download

import androidx.room.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteConnection
import com.xiaomi.taiyi.download.core.data.DownloadState
import java.util.Locale

/**
 * Connection callbacks taking a numeric argument; [kind] selects the statement to run.
 */
class DownloadLookupOps : (Any?) -> Any? {
    /**
     * Only 0 or 1 is ever assigned, by the two constructors.
     */
    val kind: Int
    /**
     * Holds the downloadId for kind 0 and the version for kind 1.
     */
    val number: Long
    /**
     * The owning DownloadComponent for kind 0, where invoke never reads it, or the resource id
     * String for kind 1.
     */
    val target: Any?

    constructor(downloadId: Long, owner: DownloadComponent) {
        kind = 0
        number = downloadId
        target = owner
    }

    /**
     * Kind 1 form; the delete branch casts target back to String.
     */
    constructor(id: String, version: Long) {
        kind = 1
        target = id
        number = version
    }

    override fun invoke(input: Any?): Any? {
        return when (kind) {
            0 -> {
                val downloadId = number
                val _connection = input as SQLiteConnection
                // downloadId need not be unique here: several rows can match, and ordering by
                // fileId descending keeps the one whose fileId sorts highest. If fileId is stored
                // as text, the order is by characters rather than numbers, so "file9" is chosen
                // over "file10".
                val _stmt = _connection.prepare("SELECT * FROM download_table WHERE downloadId = ? order by fileId desc limit 1")
                try {
                    _stmt.bindLong(1, downloadId)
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
                    // Null when no row carries this downloadId.
                    val _result: DownloadEntity?
                    if (_stmt.step()) {
                        val _tmpFileId = _stmt.getText(_columnIndexOfFileId)
                        val _tmpDownloadId = _stmt.getLong(_columnIndexOfDownloadId)
                        val _tmpStateText = _stmt.getText(_columnIndexOfState)
                        // Stored states are matched to the enum constants case-insensitively.
                        val _tmpState = DownloadState.valueOf(_tmpStateText.uppercase(Locale.ROOT))
                        // Numeric columns come back as Long and are narrowed to Int where the
                        // entity field is an Int, as for code and times.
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
                        _result = null
                    }
                    _result
                } finally {
                    _stmt.close()
                }
            }
            else -> {
                val id = target as String
                val version = number
                val _connection = input as SQLiteConnection
                // Both id and version must match, so other versions of the same id stay in the
                // table.
                val _stmt = _connection.prepare("DELETE FROM local_resource WHERE id = ? and version = ?")
                try {
                    _stmt.bindText(1, id)
                    _stmt.bindLong(2, version)
                    // step runs the delete; no row count is read, so callers cannot tell whether
                    // anything was removed.
                    _stmt.step()
                } finally {
                    _stmt.close()
                }
                // Unit is returned explicitly so that this branch yields a value for the Any?
                // result.
                Unit
            }
        }
    }
}
