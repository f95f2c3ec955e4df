/*
 * Reads one local_resource row by id and version and maps it to a LocalResourceEntity;
 * LocalResourceDao.getByVersion passes it to performBlocking. The statement is prepared and bound,
 * its column indexes are resolved by name, it is stepped once, and it is closed in finally. type
 * is decoded through the DAO's ResourceTypeConverter and scheme by enum name; the other columns
 * are read directly.
 */
package app.storage.dao

import androidx.room.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import com.xiaomi.aiservice.configuration.base.ResScheme
import com.xiaomi.aiservice.configuration.base.ResType

class LocalResourceLookup(
    val resourceId: String,
    val version: Long,
    val dao: LocalResourceDao
) : (SQLiteConnection) -> LocalResourceEntity? {
    public override operator fun invoke(_connection: SQLiteConnection): LocalResourceEntity? {
        // id and version form the table's primary key, so at most one row can match.
        val _stmt: SQLiteStatement = _connection.prepare("SELECT * FROM local_resource WHERE id = ? and version = ? limit 1")
        return try {
            var _argIndex: Int = 1
            _stmt.bindText(_argIndex, resourceId)
            _argIndex = 2
            _stmt.bindLong(_argIndex, version)
            // Indexes are looked up by name, so a missing column throws before any row is read.
            val _cursorIndexOfResourceId: Int =
                getColumnIndexOrThrow(_stmt, "id")
            val _cursorIndexOfVersion: Int = getColumnIndexOrThrow(_stmt,
                "version"
            )
            val _cursorIndexOfType: Int = getColumnIndexOrThrow(_stmt,
                "type"
            )
            val _cursorIndexOfScheme: Int = getColumnIndexOrThrow(_stmt,
                "scheme"
            )
            val _cursorIndexOfIsZipFolder: Int =
                getColumnIndexOrThrow(_stmt, "unwrapped")
            val _cursorIndexOfConfigJson: Int =
                getColumnIndexOrThrow(_stmt, "jsonSource")
            val _cursorIndexOfProcessTime: Int =
                getColumnIndexOrThrow(_stmt, "processTime")
            val _cursorIndexOfModifyTime: Int =
                getColumnIndexOrThrow(_stmt, "modifyTime")
            val _cursorIndexOfAppVersionName: Int =
                getColumnIndexOrThrow(_stmt, "appVersionName")
            val _cursorIndexOfAppVersionCode: Int =
                getColumnIndexOrThrow(_stmt, "appVersionCode")
            val _cursorIndexOfOsVersion: Int =
                getColumnIndexOrThrow(_stmt, "osVersion")
            val _cursorIndexOfAndroidVersion: Int =
                getColumnIndexOrThrow(_stmt, "androidVersion")
            val _cursorIndexOfOtaVersion: Int =
                getColumnIndexOrThrow(_stmt, "otaVersion")
            val _result: LocalResourceEntity?
            if (_stmt.step()) {
                val _tmpResourceId: String
                _tmpResourceId = _stmt.getText(_cursorIndexOfResourceId)
                val _tmpVersion: Long
                _tmpVersion = _stmt.getLong(_cursorIndexOfVersion)
                val _tmpType: ResType
                val _tmp: String
                _tmp = _stmt.getText(_cursorIndexOfType)
                // Decoding goes through the same converter instance that the DAO holds.
                _tmpType = dao.converters.toResType(_tmp)
                val _tmpScheme: ResScheme
                val _tmp_1: String
                _tmp_1 = _stmt.getText(_cursorIndexOfScheme)
                // valueOf throws IllegalArgumentException when the stored text is not a ResScheme
                // name.
                _tmpScheme = ResScheme.valueOf(_tmp_1)
                val _tmpIsZipFolder: Boolean
                val _tmp_2: Int
                _tmp_2 = _stmt.getLong(_cursorIndexOfIsZipFolder).toInt()
                // unwrapped is stored as an integer; any nonzero value, such as 1, reads as true,
                // and 0 reads as false.
                _tmpIsZipFolder = _tmp_2 != 0
                _result = LocalResourceEntity(
                    id = _tmpResourceId,
                    version = _tmpVersion,
                    type = _tmpType,
                    scheme = _tmpScheme,
                    unwrapped = _tmpIsZipFolder
                ).apply {
                    // Fields outside the constructor are set afterwards, replacing the clock and
                    // environment defaults that BaseEntity gave the new object.
                    jsonSource = _stmt.getText(_cursorIndexOfConfigJson)
                    processTime = _stmt.getLong(_cursorIndexOfProcessTime)
                    modifyTime = _stmt.getLong(_cursorIndexOfModifyTime)
                    appVersionName = _stmt.getText(_cursorIndexOfAppVersionName)
                    appVersionCode = _stmt.getLong(_cursorIndexOfAppVersionCode)
                    // osVersion and androidVersion come back as Long and are narrowed to Int.
                    osVersion = _stmt.getLong(_cursorIndexOfOsVersion).toInt()
                    androidVersion = _stmt.getLong(_cursorIndexOfAndroidVersion).toInt()
                    otaVersion = _stmt.getText(_cursorIndexOfOtaVersion)
                }
            } else {
                _result = null
            }
            _result
        } finally {
            // Closing in finally releases the statement on success, when no row is found, and on
            // any exception.
            _stmt.close()
        }
    }
}
