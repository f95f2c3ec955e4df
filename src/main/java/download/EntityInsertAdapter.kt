/*
 * Binds one entity into the INSERT OR REPLACE statement chosen by kind, which is fixed at
 * construction so that createQuery and bind always agree on the table. bind casts the entity to
 * the class that kind names and fills positions from 1 upward in the same order as the column list
 * in createQuery. An entity of another class makes the cast throw ClassCastException. Because
 * every insert is OR REPLACE, writing an entity whose primary key already exists overwrites the
 * stored row.
 */
package download

/**
 * Insert-or-replace writer for download rows, local resource rows and remote resource rows.
 */
public class EntityInsertAdapter(
    // 0 for download rows, 1 for local resource rows, anything else for remote resource rows
    public val kind: Int,
    public val dao: Any,
) : androidx.room.EntityInsertAdapter<Any>() {
    public override fun bind(statement: androidx.sqlite.SQLiteStatement, entity: Any) {
        // Kind 0 binds 14 values, kind 1 binds 13 and any other kind 15, each equal to the
        // placeholder count of its query.
        when (kind) {
            0 -> {
                entity as download.DownloadEntity
                statement.bindString(1, entity.fileId)
                statement.bindLong(2, entity.downloadId)
                // Enums are stored as their name text, so renaming a constant changes what later
                // rows hold while earlier rows keep the old name.
                statement.bindString(3, entity.state.name)
                // Int fields are widened because bindLong takes a Long.
                statement.bindLong(4, entity.code.toLong())
                statement.bindString(5, entity.fileName)
                statement.bindString(6, entity.fileUrl)
                statement.bindString(7, entity.filePath)
                statement.bindLong(8, entity.totalSize)
                statement.bindLong(9, entity.offsetSize)
                statement.bindString(10, entity.sha256)
                statement.bindLong(11, entity.createTime)
                statement.bindLong(12, entity.modifyTime)
                statement.bindLong(13, entity.cost)
                statement.bindLong(14, entity.times.toLong())
            }
            1 -> {
                entity as app.storage.dao.LocalResourceEntity
                statement.bindString(1, entity.id)
                statement.bindLong(2, entity.version.toLong())
                statement.bindString(3, entity.type.name)
                statement.bindString(4, entity.scheme.name)
                // Booleans become 1 or 0 in the INTEGER column.
                statement.bindLong(5, if (entity.unwrapped) 1L else 0L)
                statement.bindString(6, entity.jsonSource)
                statement.bindLong(7, entity.processTime)
                statement.bindLong(8, entity.modifyTime)
                statement.bindString(9, entity.appVersionName)
                statement.bindLong(10, entity.appVersionCode.toLong())
                statement.bindLong(11, entity.osVersion.toLong())
                statement.bindLong(12, entity.androidVersion.toLong())
                statement.bindString(13, entity.otaVersion)
            }
            else -> {
                entity as app.resource.RemoteResource
                statement.bindString(1, entity.id)
                statement.bindLong(2, entity.version.toLong())
                statement.bindString(3, entity.fileName)
                statement.bindLong(4, entity.fileSize.toLong())
                statement.bindString(5, entity.fileHash)
                statement.bindString(6, entity.fileUrl)
                statement.bindString(7, entity.type.name)
                statement.bindLong(8, if (entity.share) 1L else 0L)
                statement.bindLong(9, if (entity.encrypted) 1L else 0L)
                statement.bindLong(10, entity.modifyTime)
                statement.bindString(11, entity.appVersionName)
                statement.bindLong(12, entity.appVersionCode.toLong())
                statement.bindLong(13, entity.osVersion.toLong())
                statement.bindLong(14, entity.androidVersion.toLong())
                statement.bindString(15, entity.otaVersion)
            }
        }
    }
    /**
     * The placeholder count and column order here must match the positions bind fills for the same
     * kind.
     */
    public override fun createQuery(): kotlin.String = when (kind) {
        0 -> "INSERT OR REPLACE INTO `download_table` (`fileId`,`downloadId`,`state`,`code`,`fileName`,`fileUrl`,`filePath`,`totalSize`,`offsetSize`,`sha256`,`createTime`,`modifyTime`,`cost`,`times`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)"
        // local_resource is keyed on id and version, so a row is replaced only when both match.
        1 -> "INSERT OR REPLACE INTO `local_resource` (`id`,`version`,`type`,`scheme`,`unwrapped`,`jsonSource`,`processTime`,`modifyTime`,`appVersionName`,`appVersionCode`,`osVersion`,`androidVersion`,`otaVersion`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)"
        else -> "INSERT OR REPLACE INTO `remote_resource` (`id`,`version`,`fileName`,`fileSize`,`fileHash`,`fileUrl`,`type`,`share`,`encrypted`,`modifyTime`,`appVersionName`,`appVersionCode`,`osVersion`,`androidVersion`,`otaVersion`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"
    }
}

/** The statements here bind text under its older name. */
private fun androidx.sqlite.SQLiteStatement.bindString(index: Int, value: String) = bindText(index, value)

/** The resource DAOs' name for the same adapter. */
typealias DaoInsertAdapter = EntityInsertAdapter
