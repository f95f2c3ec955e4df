/*
 * Maps a numeric kind to one fixed database operation that runs on the single argument passed in.
 * Kinds 0 and 1 work on an SQLiteStatement the caller has already prepared: one steps it once, and
 * the other drains it into a set of ints. Kinds 2, 3 and 4, and every other value, take an
 * SQLiteConnection and prepare their own SQL. They either delete config rows or read a whole table
 * into a list of entities. Each block that prepares a statement closes it in a finally block, so
 * the caller only ever owns the object it passed in.
 */
package androidx.room

import androidx.room.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import com.xiaomi.aiservice.configuration.base.ResScheme
import app.storage.converter.ResourceTypeConverter
import app.storage.dao.AiConfigEntity
import app.storage.dao.LocalResourceEntity
import app.resource.RemoteResource

/** Statement and query blocks, selected by [kind]. */
internal class DaoQuery<T>(@JvmField val kind: Int) : Function1<Any?, T> {
    // Same as the primary constructor; the second argument is ignored.
    constructor(kind: Int, unused: Any?) : this(kind)

    /**
     * The value of kind picks the block, and the result is cast to T without a check. A mismatched T
     * fails with ClassCastException only where the result is used. Values outside 0 to 4 run the
     * remote_resource query.
     */
    override fun invoke(p0: Any?): T = when (kind) {
        // Steps the statement once and returns whether a row was produced. The statement is not
        // closed here, so whoever prepared it must close it.
        0 -> (p0 as SQLiteStatement).step()
        1 -> {
            val statement = p0 as SQLiteStatement
            // Reads column 0 of every row as a Long and narrows it with toInt, so 4294967297
            // becomes 1. Duplicate values collapse into one entry, the set keeps the order in
            // which values were first seen, and a statement with no rows yields an empty set.
            buildSet {
                while (statement.step()) {
                    add(statement.getLong(0).toInt())
                }
            }
        }
        2 -> {
            val db = p0 as SQLiteConnection
            val stmt1 = db.prepare("SELECT * FROM ai_config")
            try {
                // All twelve indexes are looked up before the first step, so a missing column
                // throws before any row is read. The finally block below still closes the
                // statement in that case.
                val columnIndexOrThrow = getColumnIndexOrThrow(stmt1, "api")
                val columnIndexOrThrow2 = getColumnIndexOrThrow(stmt1, "name")
                val columnIndexOrThrow3 = getColumnIndexOrThrow(stmt1, "version")
                val columnIndexOrThrow4 = getColumnIndexOrThrow(stmt1, "disabled")
                val columnIndexOrThrow5 = getColumnIndexOrThrow(stmt1, "origin")
                val columnIndexOrThrow6 = getColumnIndexOrThrow(stmt1, "jsonSource")
                val columnIndexOrThrow7 = getColumnIndexOrThrow(stmt1, "modifyTime")
                val columnIndexOrThrow8 = getColumnIndexOrThrow(stmt1, "appVersionName")
                val columnIndexOrThrow9 = getColumnIndexOrThrow(stmt1, "appVersionCode")
                val columnIndexOrThrow10 = getColumnIndexOrThrow(stmt1, "osVersion")
                val columnIndexOrThrow11 = getColumnIndexOrThrow(stmt1, "androidVersion")
                val columnIndexOrThrow12 = getColumnIndexOrThrow(stmt1, "otaVersion")
                val result =
                    ArrayList<AiConfigEntity>()
                // Each step advances by one row. An empty table ends the loop at once, and the
                // block returns an empty list.
                while (stmt1.step()) {
                    // The constructor takes the four key fields, and the rest are assigned in
                    // apply. The disabled flag is true for any nonzero stored value, so 2 maps to
                    // true and only 0 maps to false.
                    result.add(
                        AiConfigEntity(
                            api = stmt1.getText(columnIndexOrThrow),
                            name = stmt1.getText(columnIndexOrThrow2),
                            version = stmt1.getLong(columnIndexOrThrow3),
                            disabled = stmt1.getLong(columnIndexOrThrow4).toInt() != 0
                        ).apply {
                            // Integer columns are read as Long and narrowed with toInt, which
                            // keeps only the low 32 bits.
                            origin = stmt1.getLong(columnIndexOrThrow5).toInt()
                            jsonSource = stmt1.getText(columnIndexOrThrow6)
                            modifyTime = stmt1.getLong(columnIndexOrThrow7)
                            appVersionName = stmt1.getText(columnIndexOrThrow8)
                            appVersionCode = stmt1.getLong(columnIndexOrThrow9)
                            osVersion = stmt1.getLong(columnIndexOrThrow10).toInt()
                            androidVersion = stmt1.getLong(columnIndexOrThrow11).toInt()
                            otaVersion = stmt1.getText(columnIndexOrThrow12)
                        }
                    )
                }
                // The list is the value of the try block, so it becomes the result once the
                // finally block has closed the statement.
                result
            } finally {
                // Closing in finally releases the prepared statement even when a getter, the
                // constructor or a setter throws part way through the rows.
                stmt1.close()
            }
        }
        3 -> {
            val db = p0 as SQLiteConnection
            val stmt1 = db.prepare("DELETE FROM ai_config WHERE origin = ?")
            try {
                // Binds the literal 1 to the first placeholder, since placeholder indexes start at
                // 1. As a result only rows whose origin equals 1 are removed, and the single step
                // runs the delete.
                stmt1.bindLong(1, 1L)
                stmt1.step()
            } finally {
                stmt1.close()
            }
            // The block ends in Unit, so the cast to T at the end yields Unit for this kind.
            Unit
        }
        4 -> {
            val db = p0 as SQLiteConnection
            val stmt1 = db.prepare("SELECT * FROM local_resource")
            try {
                // As with ai_config, all thirteen indexes are resolved up front, so a schema
                // without one of these columns fails before any row is read.
                val columnIndexOrThrow = getColumnIndexOrThrow(stmt1, "id")
                val columnIndexOrThrow2 = getColumnIndexOrThrow(stmt1, "version")
                val columnIndexOrThrow3 = getColumnIndexOrThrow(stmt1, "type")
                val columnIndexOrThrow4 = getColumnIndexOrThrow(stmt1, "scheme")
                val columnIndexOrThrow5 = getColumnIndexOrThrow(stmt1, "unwrapped")
                val columnIndexOrThrow6 = getColumnIndexOrThrow(stmt1, "jsonSource")
                val columnIndexOrThrow7 = getColumnIndexOrThrow(stmt1, "processTime")
                val columnIndexOrThrow8 = getColumnIndexOrThrow(stmt1, "modifyTime")
                val columnIndexOrThrow9 = getColumnIndexOrThrow(stmt1, "appVersionName")
                val columnIndexOrThrow10 = getColumnIndexOrThrow(stmt1, "appVersionCode")
                val columnIndexOrThrow11 = getColumnIndexOrThrow(stmt1, "osVersion")
                val columnIndexOrThrow12 = getColumnIndexOrThrow(stmt1, "androidVersion")
                val columnIndexOrThrow13 = getColumnIndexOrThrow(stmt1, "otaVersion")
                val result =
                    ArrayList<LocalResourceEntity>()
                while (stmt1.step()) {
                    // The type field goes through ResourceTypeConverter.toResType. The scheme
                    // field goes through ResScheme.valueOf, which throws IllegalArgumentException
                    // when the stored text is not the exact name of a constant. That exception
                    // ends the whole read rather than skipping the row.
                    result.add(
                        LocalResourceEntity(
                            id = stmt1.getText(columnIndexOrThrow),
                            version = stmt1.getLong(columnIndexOrThrow2),
                            type = ResourceTypeConverter.toResType(stmt1.getText(columnIndexOrThrow3)),
                            scheme = ResScheme.valueOf(stmt1.getText(columnIndexOrThrow4)),
                            unwrapped = stmt1.getLong(columnIndexOrThrow5).toInt() != 0
                        ).apply {
                            // These fields are set after construction, in the same order the
                            // indexes were resolved. Changing a column name above without updating
                            // the matching setter would read the wrong column.
                            jsonSource = stmt1.getText(columnIndexOrThrow6)
                            processTime = stmt1.getLong(columnIndexOrThrow7)
                            modifyTime = stmt1.getLong(columnIndexOrThrow8)
                            appVersionName = stmt1.getText(columnIndexOrThrow9)
                            appVersionCode = stmt1.getLong(columnIndexOrThrow10)
                            osVersion = stmt1.getLong(columnIndexOrThrow11).toInt()
                            androidVersion = stmt1.getLong(columnIndexOrThrow12).toInt()
                            otaVersion = stmt1.getText(columnIndexOrThrow13)
                        }
                    )
                }
                result
            } finally {
                stmt1.close()
            }
        }
        else -> {
            // Every unmatched value of kind lands here, including negative ones.
            val db = p0 as SQLiteConnection
            // Reads the whole remote_resource table. Its fifteen columns are resolved before the
            // loop, in the same way as the other two reads.
            val stmt1 = db.prepare("SELECT * FROM remote_resource")
            try {
                val columnIndexOrThrow = getColumnIndexOrThrow(stmt1, "id")
                val columnIndexOrThrow2 = getColumnIndexOrThrow(stmt1, "version")
                val columnIndexOrThrow3 = getColumnIndexOrThrow(stmt1, "fileName")
                val columnIndexOrThrow4 = getColumnIndexOrThrow(stmt1, "fileSize")
                val columnIndexOrThrow5 = getColumnIndexOrThrow(stmt1, "fileHash")
                val columnIndexOrThrow6 = getColumnIndexOrThrow(stmt1, "fileUrl")
                val columnIndexOrThrow7 = getColumnIndexOrThrow(stmt1, "type")
                val columnIndexOrThrow8 = getColumnIndexOrThrow(stmt1, "share")
                val columnIndexOrThrow9 = getColumnIndexOrThrow(stmt1, "encrypted")
                val columnIndexOrThrow10 = getColumnIndexOrThrow(stmt1, "modifyTime")
                val columnIndexOrThrow11 = getColumnIndexOrThrow(stmt1, "appVersionName")
                val columnIndexOrThrow12 = getColumnIndexOrThrow(stmt1, "appVersionCode")
                val columnIndexOrThrow13 = getColumnIndexOrThrow(stmt1, "osVersion")
                val columnIndexOrThrow14 = getColumnIndexOrThrow(stmt1, "androidVersion")
                val columnIndexOrThrow15 = getColumnIndexOrThrow(stmt1, "otaVersion")
                val result =
                    ArrayList<RemoteResource>()
                while (stmt1.step()) {
                    // The fileSize field stays a full Long and is not narrowed. The share flag is
                    // true for any nonzero value, and type uses the same converter as
                    // local_resource rows.
                    result.add(
                        RemoteResource(
                            id = stmt1.getText(columnIndexOrThrow),
                            version = stmt1.getLong(columnIndexOrThrow2),
                            fileName = stmt1.getText(columnIndexOrThrow3),
                            fileSize = stmt1.getLong(columnIndexOrThrow4),
                            fileHash = stmt1.getText(columnIndexOrThrow5),
                            fileUrl = stmt1.getText(columnIndexOrThrow6),
                            type = ResourceTypeConverter.toResType(stmt1.getText(columnIndexOrThrow7)),
                            share = stmt1.getLong(columnIndexOrThrow8).toInt() != 0
                        ).apply {
                            ready = stmt1.getLong(columnIndexOrThrow9).toInt() != 0
                            // The version fields and modifyTime keep the Long width, while
                            // osVersion and androidVersion are narrowed to Int, as in the other
                            // reads.
                            modifyTime = stmt1.getLong(columnIndexOrThrow10)
                            appVersionName = stmt1.getText(columnIndexOrThrow11)
                            appVersionCode = stmt1.getLong(columnIndexOrThrow12)
                            osVersion = stmt1.getLong(columnIndexOrThrow13).toInt()
                            androidVersion = stmt1.getLong(columnIndexOrThrow14).toInt()
                            otaVersion = stmt1.getText(columnIndexOrThrow15)
                        }
                    )
                }
                result
            } finally {
                // The statement is closed here whether the loop finishes or throws, so no prepared
                // statement outlives this call.
                stmt1.close()
            }
        }
    } as T
}
