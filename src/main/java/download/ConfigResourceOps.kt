/*
 * Runs one SQL statement on the SQLiteConnection passed to invoke, binds key as its only text
 * parameter and returns the mapped result. The kind chosen at construction picks the statement: 0
 * deletes download rows by fileId and returns the deleted count, 1 returns every ai_config row for
 * an api, 2 the highest-version ai_config row for a name, 3 the highest-version local_resource row
 * for an id, and any other value the highest-version remote_resource row for an id.
 * DownloadComponent.removeEntity hands a kind 0 instance to performBlocking, which supplies the
 * connection. Each branch prepares its statement, reads it and closes it in a finally block, so a
 * failed bind, a missing column or a bad enum text still releases the statement.
 */
package download

import androidx.room.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteConnection
import app.storage.converter.ResourceTypeConverter
import app.resource.RemoteResource
import app.storage.dao.AiConfigEntity
import app.storage.dao.LocalResourceEntity
import com.xiaomi.aiservice.configuration.base.ResScheme
import com.xiaomi.aiservice.configuration.base.ResType

/**
 * Connection callbacks keyed by a single string argument; [kind] selects the statement to run.
 */
class ConfigResourceOps : (Any?) -> Any? {
    /**
     * Chooses the branch in invoke: 0 to 3 each pick a statement, and every other value, negative
     * ones included, falls through to the remote_resource lookup.
     */
    val kind: Int
    /**
     * Bound as parameter 1 of whichever statement kind selects; whether it is a fileId, an api, a
     * name or an id follows from that statement.
     */
    val key: String

    // The first argument is not kept.
    constructor(owner: Any?, kind: Int, key: String) {
        this.kind = kind
        this.key = key
    }

    /**
     * Takes key before kind, the reverse of the three-argument form, so ConfigResourceOps("x", 2)
     * and ConfigResourceOps(owner, 2, "x") build the same operation.
     */
    constructor(key: String, kind: Int) {
        this.kind = kind
        this.key = key
    }

    /**
     * Expects input to be a SQLiteConnection; any other value makes the cast in the chosen branch
     * throw ClassCastException before a statement is prepared. The result is Any?, so callers cast
     * it back: Int for kind 0, a list for kind 1, a nullable entity otherwise.
     */
    override fun invoke(input: Any?): Any? {
        return when (kind) {
            0 -> {
                val _connection = input as SQLiteConnection
                // Prepared before the try so that the finally block below can close it whatever
                // happens after the bind.
                val _stmt = _connection.prepare("DELETE FROM download_table WHERE fileId = ?")
                try {
                    _stmt.bindText(1, key)
                    // A delete yields no rows, so the Boolean from step is ignored; the call only
                    // runs the statement.
                    _stmt.step()
                    // Number of rows removed by the delete above.
                    _connection.prepare("SELECT changes()").use { _changes ->
                        _changes.step()
                        // changes() counts the rows touched by the most recent statement on this
                        // same connection, which is why it runs on _connection right after step
                        // and before any other write: two rows with this fileId give 2, none gives
                        // 0. use closes this second statement.
                        _changes.getLong(0).toInt()
                    }
                } finally {
                    // Closes the delete statement on both the normal and the exceptional path.
                    _stmt.close()
                }
            }
            1 -> {
                val _connection = input as SQLiteConnection
                // No ORDER BY or LIMIT, so every matching row is returned, in the order SQLite
                // yields them.
                val _stmt = _connection.prepare("SELECT * FROM ai_config WHERE api = ?")
                try {
                    _stmt.bindText(1, key)
                    // Indexes are looked up by name once, before stepping, so the column order of
                    // SELECT * does not matter; a column missing from the table makes
                    // getColumnIndexOrThrow throw.
                    val _columnIndexOfApi = getColumnIndexOrThrow(_stmt, "api")
                    val _columnIndexOfName = getColumnIndexOrThrow(_stmt, "name")
                    val _columnIndexOfVersion = getColumnIndexOrThrow(_stmt, "version")
                    val _columnIndexOfDisabled = getColumnIndexOrThrow(_stmt, "disabled")
                    val _columnIndexOfOrigin = getColumnIndexOrThrow(_stmt, "origin")
                    val _columnIndexOfJsonSource = getColumnIndexOrThrow(_stmt, "jsonSource")
                    val _columnIndexOfModifyTime = getColumnIndexOrThrow(_stmt, "modifyTime")
                    val _columnIndexOfAppVersionName = getColumnIndexOrThrow(_stmt, "appVersionName")
                    val _columnIndexOfAppVersionCode = getColumnIndexOrThrow(_stmt, "appVersionCode")
                    val _columnIndexOfOsVersion = getColumnIndexOrThrow(_stmt, "osVersion")
                    val _columnIndexOfAndroidVersion = getColumnIndexOrThrow(_stmt, "androidVersion")
                    val _columnIndexOfOtaVersion = getColumnIndexOrThrow(_stmt, "otaVersion")
                    // Stays empty when no row matches, so callers get an empty list rather than
                    // null.
                    val _result = ArrayList<AiConfigEntity>()
                    while (_stmt.step()) {
                        val _tmpApi = _stmt.getText(_columnIndexOfApi)
                        val _tmpName = _stmt.getText(_columnIndexOfName)
                        val _tmpVersion = _stmt.getLong(_columnIndexOfVersion)
                        // Booleans are stored as integers: 0 reads as false and any other value,
                        // for example 1 or 2, as true.
                        val _tmpDisabled = _stmt.getLong(_columnIndexOfDisabled).toInt() != 0
                        // Only api, name, version and disabled go through the constructor; the
                        // remaining columns are assigned as properties after construction.
                        val _item = AiConfigEntity(_tmpApi, _tmpName, _tmpVersion, _tmpDisabled)
                        _item.origin = _stmt.getLong(_columnIndexOfOrigin).toInt()
                        _item.jsonSource = _stmt.getText(_columnIndexOfJsonSource)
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
            2 -> {
                val _connection = input as SQLiteConnection
                // Sorting by version descending and keeping one row yields the newest entry: for
                // versions 3 and 7 under one name, the row with 7 is returned.
                val _stmt = _connection.prepare("SELECT * FROM ai_config WHERE name = ? order by version desc limit 1")
                try {
                    _stmt.bindText(1, key)
                    val _columnIndexOfApi = getColumnIndexOrThrow(_stmt, "api")
                    val _columnIndexOfName = getColumnIndexOrThrow(_stmt, "name")
                    val _columnIndexOfVersion = getColumnIndexOrThrow(_stmt, "version")
                    val _columnIndexOfDisabled = getColumnIndexOrThrow(_stmt, "disabled")
                    val _columnIndexOfOrigin = getColumnIndexOrThrow(_stmt, "origin")
                    val _columnIndexOfJsonSource = getColumnIndexOrThrow(_stmt, "jsonSource")
                    val _columnIndexOfModifyTime = getColumnIndexOrThrow(_stmt, "modifyTime")
                    val _columnIndexOfAppVersionName = getColumnIndexOrThrow(_stmt, "appVersionName")
                    val _columnIndexOfAppVersionCode = getColumnIndexOrThrow(_stmt, "appVersionCode")
                    val _columnIndexOfOsVersion = getColumnIndexOrThrow(_stmt, "osVersion")
                    val _columnIndexOfAndroidVersion = getColumnIndexOrThrow(_stmt, "androidVersion")
                    val _columnIndexOfOtaVersion = getColumnIndexOrThrow(_stmt, "otaVersion")
                    // Assigned exactly once on each path below: the mapped row when step finds
                    // one, otherwise null.
                    val _result: AiConfigEntity?
                    if (_stmt.step()) {
                        val _tmpApi = _stmt.getText(_columnIndexOfApi)
                        val _tmpName = _stmt.getText(_columnIndexOfName)
                        val _tmpVersion = _stmt.getLong(_columnIndexOfVersion)
                        val _tmpDisabled = _stmt.getLong(_columnIndexOfDisabled).toInt() != 0
                        val _result_1 = AiConfigEntity(_tmpApi, _tmpName, _tmpVersion, _tmpDisabled)
                        _result_1.origin = _stmt.getLong(_columnIndexOfOrigin).toInt()
                        _result_1.jsonSource = _stmt.getText(_columnIndexOfJsonSource)
                        _result_1.modifyTime = _stmt.getLong(_columnIndexOfModifyTime)
                        _result_1.appVersionName = _stmt.getText(_columnIndexOfAppVersionName)
                        _result_1.appVersionCode = _stmt.getLong(_columnIndexOfAppVersionCode)
                        _result_1.osVersion = _stmt.getLong(_columnIndexOfOsVersion).toInt()
                        _result_1.androidVersion = _stmt.getLong(_columnIndexOfAndroidVersion).toInt()
                        _result_1.otaVersion = _stmt.getText(_columnIndexOfOtaVersion)
                        _result = _result_1
                    } else {
                        _result = null
                    }
                    _result
                } finally {
                    _stmt.close()
                }
            }
            3 -> {
                val _connection = input as SQLiteConnection
                // Same newest-version rule as kind 2, applied to local_resource and keyed by id.
                val _stmt = _connection.prepare("SELECT * FROM local_resource WHERE id = ? order by version desc limit 1")
                try {
                    _stmt.bindText(1, key)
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
                    val _result: LocalResourceEntity?
                    if (_stmt.step()) {
                        val _tmpId = _stmt.getText(_columnIndexOfId)
                        val _tmpVersion = _stmt.getLong(_columnIndexOfVersion)
                        // The type column goes through ResourceTypeConverter, while scheme below
                        // is parsed directly.
                        val _tmpType: ResType = ResourceTypeConverter.toResType(_stmt.getText(_columnIndexOfType))
                        val _tmpSchemeText = _stmt.getText(_columnIndexOfScheme)
                        // valueOf needs the stored text to match a ResScheme constant name
                        // exactly, case included, and throws IllegalArgumentException otherwise;
                        // unlike the download state reads, no uppercasing is done here.
                        val _tmpScheme = ResScheme.valueOf(_tmpSchemeText)
                        // A nonzero integer means unwrapped.
                        val _tmpUnwrapped = _stmt.getLong(_columnIndexOfUnwrapped).toInt() != 0
                        val _result_1 = LocalResourceEntity(_tmpId, _tmpVersion, _tmpType, _tmpScheme, _tmpUnwrapped)
                        _result_1.jsonSource = _stmt.getText(_columnIndexOfJsonSource)
                        _result_1.processTime = _stmt.getLong(_columnIndexOfProcessTime)
                        _result_1.modifyTime = _stmt.getLong(_columnIndexOfModifyTime)
                        _result_1.appVersionName = _stmt.getText(_columnIndexOfAppVersionName)
                        _result_1.appVersionCode = _stmt.getLong(_columnIndexOfAppVersionCode)
                        _result_1.osVersion = _stmt.getLong(_columnIndexOfOsVersion).toInt()
                        _result_1.androidVersion = _stmt.getLong(_columnIndexOfAndroidVersion).toInt()
                        _result_1.otaVersion = _stmt.getText(_columnIndexOfOtaVersion)
                        _result = _result_1
                    } else {
                        _result = null
                    }
                    _result
                } finally {
                    _stmt.close()
                }
            }
            else -> {
                val _connection = input as SQLiteConnection
                // Reached for every kind other than 0 to 3; reads the newest remote_resource row
                // for the id.
                val _stmt = _connection.prepare("SELECT * FROM remote_resource WHERE id = ? order by version desc limit 1")
                try {
                    _stmt.bindText(1, key)
                    val _columnIndexOfId = getColumnIndexOrThrow(_stmt, "id")
                    val _columnIndexOfVersion = getColumnIndexOrThrow(_stmt, "version")
                    val _columnIndexOfFileName = getColumnIndexOrThrow(_stmt, "fileName")
                    val _columnIndexOfFileSize = getColumnIndexOrThrow(_stmt, "fileSize")
                    val _columnIndexOfFileHash = getColumnIndexOrThrow(_stmt, "fileHash")
                    val _columnIndexOfFileUrl = getColumnIndexOrThrow(_stmt, "fileUrl")
                    val _columnIndexOfType = getColumnIndexOrThrow(_stmt, "type")
                    val _columnIndexOfShare = getColumnIndexOrThrow(_stmt, "share")
                    val _columnIndexOfEncrypted = getColumnIndexOrThrow(_stmt, "encrypted")
                    val _columnIndexOfModifyTime = getColumnIndexOrThrow(_stmt, "modifyTime")
                    val _columnIndexOfAppVersionName = getColumnIndexOrThrow(_stmt, "appVersionName")
                    val _columnIndexOfAppVersionCode = getColumnIndexOrThrow(_stmt, "appVersionCode")
                    val _columnIndexOfOsVersion = getColumnIndexOrThrow(_stmt, "osVersion")
                    val _columnIndexOfAndroidVersion = getColumnIndexOrThrow(_stmt, "androidVersion")
                    val _columnIndexOfOtaVersion = getColumnIndexOrThrow(_stmt, "otaVersion")
                    val _result: RemoteResource?
                    if (_stmt.step()) {
                        val _tmpId = _stmt.getText(_columnIndexOfId)
                        val _tmpVersion = _stmt.getLong(_columnIndexOfVersion)
                        val _tmpFileName = _stmt.getText(_columnIndexOfFileName)
                        val _tmpFileSize = _stmt.getLong(_columnIndexOfFileSize)
                        val _tmpFileHash = _stmt.getText(_columnIndexOfFileHash)
                        val _tmpFileUrl = _stmt.getText(_columnIndexOfFileUrl)
                        val _tmpType: ResType = ResourceTypeConverter.toResType(_stmt.getText(_columnIndexOfType))
                        // Kept as an integer here and turned into a Boolean only in the
                        // constructor call, with nonzero meaning true.
                        val _tmpShare = _stmt.getLong(_columnIndexOfShare).toInt()
                        val _result_1 = RemoteResource(
                            _tmpId,
                            _tmpVersion,
                            _tmpFileName,
                            _tmpFileSize,
                            _tmpFileHash,
                            _tmpFileUrl,
                            _tmpType,
                            _tmpShare != 0,
                        )
                        // encrypted follows the same nonzero-is-true rule but is set after
                        // construction, like the metadata fields.
                        _result_1.encrypted = _stmt.getLong(_columnIndexOfEncrypted).toInt() != 0
                        _result_1.modifyTime = _stmt.getLong(_columnIndexOfModifyTime)
                        _result_1.appVersionName = _stmt.getText(_columnIndexOfAppVersionName)
                        _result_1.appVersionCode = _stmt.getLong(_columnIndexOfAppVersionCode)
                        _result_1.osVersion = _stmt.getLong(_columnIndexOfOsVersion).toInt()
                        _result_1.androidVersion = _stmt.getLong(_columnIndexOfAndroidVersion).toInt()
                        _result_1.otaVersion = _stmt.getText(_columnIndexOfOtaVersion)
                        _result = _result_1
                    } else {
                        _result = null
                    }
                    _result
                } finally {
                    _stmt.close()
                }
            }
        }
    }
}
