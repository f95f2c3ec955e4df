/*
 * Supplies Room with the schema work for one of two databases, chosen by which constructor was
 * used. Each constructor fixes kind, and every override branches on it: 0 takes the download
 * branch, and any other value takes the branch with remote_resource, local_resource and ai_config.
 * createAllTables builds the tables, their indices and room_master_table holding the first hash
 * passed to super, and dropAllTables removes the data tables. onValidateSchema compares the live
 * tables against expected TableInfo values, and onOpen hands the connection back to the owning
 * database. The CREATE statements, the validation maps and EntityInsertAdapter's column order must
 * all be changed together.
 */
package download

import androidx.room.RoomOpenDelegate
import androidx.room.util.TableInfo
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import com.xiaomi.aiservice.configuration.db.AIDatabase_Impl
import com.xiaomi.taiyi.download.core.db.DownloadDB_Impl

/**
 * Room open delegate shared by the download database and the AI configuration database:
 * creates, drops and validates their tables.
 */
public class DatabaseCallback : androidx.room.RoomOpenDelegate {
    // 0 for the download database, 1 for the AI configuration database
    public val kind: Int
    /**
     * Held as the base type; onOpen casts it back to the concrete class matching kind, which holds
     * because each constructor sets both fields together.
     */
    public val database: androidx.room.RoomDatabase

    /**
     * Passes schema version 1 and two identity hash strings to RoomOpenDelegate; the first is the
     * same string createAllTables writes into room_master_table for this kind, so the two must
     * change together whenever these tables change.
     */
    public constructor(database: AIDatabase_Impl) : super(1, "610ea88f3994f41623dba579c1fa6a2a", "e5b07bcad7ca8420f7bb249efc3de56f", ) {
        kind = 1
        this.database = database
    }

    /**
     * Same as the other constructor, but with the download schema's hashes; its first hash matches
     * the value written in the kind 0 branch of createAllTables.
     */
    public constructor(database: DownloadDB_Impl) : super(1, "08c7bd928c7dea83c08ee08d61516124", "bed74645b601484a28dcca79dfde5764", ) {
        kind = 0
        this.database = database
    }

    override fun createAllTables(connection: SQLiteConnection) {
        // Any kind other than 0 falls to the else branch, but the constructors only ever set 0 or
        // 1.
        when (kind) {
            0 -> {
                // The column order matches bind positions 1 to 14 in EntityInsertAdapter for kind
                // 0; every column is NOT NULL, and fileId alone is the key, so a second insert
                // with the same fileId replaces the row.
                connection.execSQL("CREATE TABLE IF NOT EXISTS `download_table` (`fileId` TEXT NOT NULL, `downloadId` INTEGER NOT NULL, `state` TEXT NOT NULL, `code` INTEGER NOT NULL, `fileName` TEXT NOT NULL, `fileUrl` TEXT NOT NULL, `filePath` TEXT NOT NULL, `totalSize` INTEGER NOT NULL, `offsetSize` INTEGER NOT NULL, `sha256` TEXT NOT NULL, `createTime` INTEGER NOT NULL, `modifyTime` INTEGER NOT NULL, `cost` INTEGER NOT NULL, `times` INTEGER NOT NULL, PRIMARY KEY(`fileId`))")
                connection.execSQL("CREATE INDEX IF NOT EXISTS `index_download_table_fileId` ON `download_table` (`fileId`)")
                connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
                // room_master_table keeps a single row under the fixed id 42; INSERT OR REPLACE
                // keeps it to that one row even if creation runs again, and its identity_hash must
                // equal the first hash given to the constructor.
                connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '08c7bd928c7dea83c08ee08d61516124')")
            }
            else -> {
                // The column order matches bind positions 1 to 15 in the adapter's else branch; id
                // alone is the key.
                connection.execSQL("CREATE TABLE IF NOT EXISTS `remote_resource` (`id` TEXT NOT NULL, `version` INTEGER NOT NULL, `fileName` TEXT NOT NULL, `fileSize` INTEGER NOT NULL, `fileHash` TEXT NOT NULL, `fileUrl` TEXT NOT NULL, `type` TEXT NOT NULL, `share` INTEGER NOT NULL, `encrypted` INTEGER NOT NULL, `modifyTime` INTEGER NOT NULL, `appVersionName` TEXT NOT NULL, `appVersionCode` INTEGER NOT NULL, `osVersion` INTEGER NOT NULL, `androidVersion` INTEGER NOT NULL, `otaVersion` TEXT NOT NULL, PRIMARY KEY(`id`))")
                connection.execSQL("CREATE INDEX IF NOT EXISTS `index_remote_resource_id` ON `remote_resource` (`id`)")
                // The composite key of id and version lets one id appear once per version; the
                // adapter's kind 1 binds these 13 columns in this order.
                connection.execSQL("CREATE TABLE IF NOT EXISTS `local_resource` (`id` TEXT NOT NULL, `version` INTEGER NOT NULL, `type` TEXT NOT NULL, `scheme` TEXT NOT NULL, `unwrapped` INTEGER NOT NULL, `jsonSource` TEXT NOT NULL, `processTime` INTEGER NOT NULL, `modifyTime` INTEGER NOT NULL, `appVersionName` TEXT NOT NULL, `appVersionCode` INTEGER NOT NULL, `osVersion` INTEGER NOT NULL, `androidVersion` INTEGER NOT NULL, `otaVersion` TEXT NOT NULL, PRIMARY KEY(`id`, `version`))")
                connection.execSQL("CREATE INDEX IF NOT EXISTS `index_local_resource_id` ON `local_resource` (`id`)")
                connection.execSQL("CREATE INDEX IF NOT EXISTS `index_local_resource_id_version` ON `local_resource` (`id`, `version`)")
                // ai_config is keyed on api plus name together, so the same api can hold several
                // names.
                connection.execSQL("CREATE TABLE IF NOT EXISTS `ai_config` (`api` TEXT NOT NULL, `name` TEXT NOT NULL, `version` INTEGER NOT NULL, `disabled` INTEGER NOT NULL, `origin` INTEGER NOT NULL, `jsonSource` TEXT NOT NULL, `modifyTime` INTEGER NOT NULL, `appVersionName` TEXT NOT NULL, `appVersionCode` INTEGER NOT NULL, `osVersion` INTEGER NOT NULL, `androidVersion` INTEGER NOT NULL, `otaVersion` TEXT NOT NULL, PRIMARY KEY(`api`, `name`))")
                connection.execSQL("CREATE INDEX IF NOT EXISTS `index_ai_config_api` ON `ai_config` (`api`)")
                connection.execSQL("CREATE INDEX IF NOT EXISTS `index_ai_config_name` ON `ai_config` (`name`)")
                connection.execSQL("CREATE INDEX IF NOT EXISTS `index_ai_config_api_name` ON `ai_config` (`api`, `name`)")
                connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
                connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '610ea88f3994f41623dba579c1fa6a2a')")
            }
        }
    }
    override fun dropAllTables(connection: SQLiteConnection) {
        when (kind) {
            0 -> {
                // SQLite drops a table's indices along with it, so only tables are named;
                // room_master_table is left and is rewritten by createAllTables.
                connection.execSQL("DROP TABLE IF EXISTS `download_table`")
            }
            else -> {
                connection.execSQL("DROP TABLE IF EXISTS `remote_resource`")
                connection.execSQL("DROP TABLE IF EXISTS `local_resource`")
                connection.execSQL("DROP TABLE IF EXISTS `ai_config`")
            }
        }
    }
    /**
     * Nothing extra runs on creation; all tables come from createAllTables.
     */
    override fun onCreate(connection: SQLiteConnection) {
    }
    override fun onOpen(connection: SQLiteConnection) {
        when (kind) {
            // The cast succeeds because kind 0 is set only by the DownloadDB_Impl constructor,
            // which also stored that database; the else branch relies on the AIDatabase_Impl
            // constructor in the same way.
            0 -> (database as DownloadDB_Impl).l(connection)
            else -> (database as AIDatabase_Impl).l(connection)
        }
    }
    override fun onPreMigrate(connection: SQLiteConnection) {
    }
    override fun onPostMigrate(connection: SQLiteConnection) {
        // Called after migrations to remove Room's FTS sync triggers; neither schema here declares
        // an FTS table.
        dropFtsSyncTriggers(connection)
    }
    /**
     * Builds the expected shape of each table and compares it with what TableInfo.read reads from the
     * connection. The first mismatch returns a message with false, and null with true is returned
     * only when every table matches.
     */
    override fun onValidateSchema(connection: SQLiteConnection) : RoomOpenDelegate.ValidationResult {
        // Kind 0 checks one table; any other kind checks three in order and stops at the first
        // that differs, so a later table's mismatch surfaces only once the earlier ones match.
        when (kind) {
            0 -> {
                val _columnsDownloadTable: MutableMap<kotlin.String, TableInfo.Column> = mutableMapOf<kotlin.String, TableInfo.Column>()
                // TableInfo.Column takes the name, the declared type, not-null and the primary key
                // position, where 0 means outside the key; fileId is position 1 and every other
                // column 0, which is how PRIMARY KEY(`fileId`) reads back.
                _columnsDownloadTable["fileId"] = TableInfo.Column("fileId", "TEXT", true, 1, null, 1)
                _columnsDownloadTable["downloadId"] = TableInfo.Column("downloadId", "INTEGER", true, 0, null, 1)
                _columnsDownloadTable["state"] = TableInfo.Column("state", "TEXT", true, 0, null, 1)
                _columnsDownloadTable["code"] = TableInfo.Column("code", "INTEGER", true, 0, null, 1)
                _columnsDownloadTable["fileName"] = TableInfo.Column("fileName", "TEXT", true, 0, null, 1)
                _columnsDownloadTable["fileUrl"] = TableInfo.Column("fileUrl", "TEXT", true, 0, null, 1)
                _columnsDownloadTable["filePath"] = TableInfo.Column("filePath", "TEXT", true, 0, null, 1)
                _columnsDownloadTable["totalSize"] = TableInfo.Column("totalSize", "INTEGER", true, 0, null, 1)
                _columnsDownloadTable["offsetSize"] = TableInfo.Column("offsetSize", "INTEGER", true, 0, null, 1)
                _columnsDownloadTable["sha256"] = TableInfo.Column("sha256", "TEXT", true, 0, null, 1)
                _columnsDownloadTable["createTime"] = TableInfo.Column("createTime", "INTEGER", true, 0, null, 1)
                _columnsDownloadTable["modifyTime"] = TableInfo.Column("modifyTime", "INTEGER", true, 0, null, 1)
                _columnsDownloadTable["cost"] = TableInfo.Column("cost", "INTEGER", true, 0, null, 1)
                _columnsDownloadTable["times"] = TableInfo.Column("times", "INTEGER", true, 0, null, 1)
                // No foreign keys are expected, so an empty set is compared; a foreign key added
                // to the table by SQL alone would make validation fail.
                val _foreignKeysDownloadTable: MutableSet<Nothing> = mutableSetOf()
                val _indicesDownloadTable: MutableSet<TableInfo.Index> = mutableSetOf<TableInfo.Index>()
                // This matches the CREATE INDEX in createAllTables: not unique, one column,
                // ascending.
                _indicesDownloadTable.add(TableInfo.Index("index_download_table_fileId", false, listOf("fileId"), listOf("ASC")))
                val _infoDownloadTable: TableInfo = TableInfo("download_table", _columnsDownloadTable, _foreignKeysDownloadTable, _indicesDownloadTable)
                // Reads the live columns, foreign keys and indices of download_table from the
                // connection for the comparison.
                val _existingDownloadTable: TableInfo = TableInfo.read(connection, "download_table")
                // Example: if a stored table lacked the times column, the expected map has 14
                // columns and the read one 13, so equals is false and the message prints both
                // shapes.
                return if (!_infoDownloadTable.equals(_existingDownloadTable)) {
                    // The message names the table and an entity class, then gives the expected and
                    // found TableInfo strings so the difference can be read off directly.
                    RoomOpenDelegate.ValidationResult(false, "download_table(com.xiaomi.taiyi.download.core.db.DownloadEntity).\n Expected:\n" + _infoDownloadTable + "\n Found:\n" + _existingDownloadTable)
                } else {
                    RoomOpenDelegate.ValidationResult(true, null)
                }
            }
            else -> {
                val _columnsRemoteResource: MutableMap<kotlin.String, TableInfo.Column> = mutableMapOf<kotlin.String, TableInfo.Column>()
                _columnsRemoteResource["id"] = TableInfo.Column("id", "TEXT", true, 1, null, 1)
                _columnsRemoteResource["version"] = TableInfo.Column("version", "INTEGER", true, 0, null, 1)
                _columnsRemoteResource["fileName"] = TableInfo.Column("fileName", "TEXT", true, 0, null, 1)
                _columnsRemoteResource["fileSize"] = TableInfo.Column("fileSize", "INTEGER", true, 0, null, 1)
                _columnsRemoteResource["fileHash"] = TableInfo.Column("fileHash", "TEXT", true, 0, null, 1)
                _columnsRemoteResource["fileUrl"] = TableInfo.Column("fileUrl", "TEXT", true, 0, null, 1)
                _columnsRemoteResource["type"] = TableInfo.Column("type", "TEXT", true, 0, null, 1)
                _columnsRemoteResource["share"] = TableInfo.Column("share", "INTEGER", true, 0, null, 1)
                _columnsRemoteResource["encrypted"] = TableInfo.Column("encrypted", "INTEGER", true, 0, null, 1)
                _columnsRemoteResource["modifyTime"] = TableInfo.Column("modifyTime", "INTEGER", true, 0, null, 1)
                _columnsRemoteResource["appVersionName"] = TableInfo.Column("appVersionName", "TEXT", true, 0, null, 1)
                _columnsRemoteResource["appVersionCode"] = TableInfo.Column("appVersionCode", "INTEGER", true, 0, null, 1)
                _columnsRemoteResource["osVersion"] = TableInfo.Column("osVersion", "INTEGER", true, 0, null, 1)
                _columnsRemoteResource["androidVersion"] = TableInfo.Column("androidVersion", "INTEGER", true, 0, null, 1)
                _columnsRemoteResource["otaVersion"] = TableInfo.Column("otaVersion", "TEXT", true, 0, null, 1)
                val _foreignKeysRemoteResource: MutableSet<Nothing> = mutableSetOf()
                val _indicesRemoteResource: MutableSet<TableInfo.Index> = mutableSetOf<TableInfo.Index>()
                _indicesRemoteResource.add(TableInfo.Index("index_remote_resource_id", false, listOf("id"), listOf("ASC")))
                val _infoRemoteResource: TableInfo = TableInfo("remote_resource", _columnsRemoteResource, _foreignKeysRemoteResource, _indicesRemoteResource)
                val _existingRemoteResource: TableInfo = TableInfo.read(connection, "remote_resource")
                // A mismatch here returns at once, so local_resource and ai_config are never read.
                if (!_infoRemoteResource.equals(_existingRemoteResource)) {
                    return RoomOpenDelegate.ValidationResult(false, "remote_resource(com.xiaomi.aiservice.configuration.remote.RemoteResource).\n Expected:\n" + _infoRemoteResource + "\n Found:\n" + _existingRemoteResource)
                }
                val _columnsLocalResource: MutableMap<kotlin.String, TableInfo.Column> = mutableMapOf<kotlin.String, TableInfo.Column>()
                _columnsLocalResource["id"] = TableInfo.Column("id", "TEXT", true, 1, null, 1)
                // version is key position 2 after id at 1, matching PRIMARY KEY(`id`, `version`);
                // swapping the positions would fail against the created table.
                _columnsLocalResource["version"] = TableInfo.Column("version", "INTEGER", true, 2, null, 1)
                _columnsLocalResource["type"] = TableInfo.Column("type", "TEXT", true, 0, null, 1)
                _columnsLocalResource["scheme"] = TableInfo.Column("scheme", "TEXT", true, 0, null, 1)
                _columnsLocalResource["unwrapped"] = TableInfo.Column("unwrapped", "INTEGER", true, 0, null, 1)
                _columnsLocalResource["jsonSource"] = TableInfo.Column("jsonSource", "TEXT", true, 0, null, 1)
                _columnsLocalResource["processTime"] = TableInfo.Column("processTime", "INTEGER", true, 0, null, 1)
                _columnsLocalResource["modifyTime"] = TableInfo.Column("modifyTime", "INTEGER", true, 0, null, 1)
                _columnsLocalResource["appVersionName"] = TableInfo.Column("appVersionName", "TEXT", true, 0, null, 1)
                _columnsLocalResource["appVersionCode"] = TableInfo.Column("appVersionCode", "INTEGER", true, 0, null, 1)
                _columnsLocalResource["osVersion"] = TableInfo.Column("osVersion", "INTEGER", true, 0, null, 1)
                _columnsLocalResource["androidVersion"] = TableInfo.Column("androidVersion", "INTEGER", true, 0, null, 1)
                _columnsLocalResource["otaVersion"] = TableInfo.Column("otaVersion", "TEXT", true, 0, null, 1)
                val _foreignKeysLocalResource: MutableSet<Nothing> = mutableSetOf()
                val _indicesLocalResource: MutableSet<TableInfo.Index> = mutableSetOf<TableInfo.Index>()
                _indicesLocalResource.add(TableInfo.Index("index_local_resource_id", false, listOf("id"), listOf("ASC")))
                // Column order in the composite index is id then version, both ascending, the same
                // as its CREATE INDEX.
                _indicesLocalResource.add(TableInfo.Index("index_local_resource_id_version", false, listOf("id", "version"), listOf("ASC", "ASC")))
                val _infoLocalResource: TableInfo = TableInfo("local_resource", _columnsLocalResource, _foreignKeysLocalResource, _indicesLocalResource)
                val _existingLocalResource: TableInfo = TableInfo.read(connection, "local_resource")
                if (!_infoLocalResource.equals(_existingLocalResource)) {
                    return RoomOpenDelegate.ValidationResult(false, "local_resource(com.xiaomi.aiservice.configuration.db.LocalResourceEntity).\n Expected:\n" + _infoLocalResource + "\n Found:\n" + _existingLocalResource)
                }
                val _columnsAiConfig: MutableMap<kotlin.String, TableInfo.Column> = mutableMapOf<kotlin.String, TableInfo.Column>()
                _columnsAiConfig["api"] = TableInfo.Column("api", "TEXT", true, 1, null, 1)
                // name is key position 2 after api, matching PRIMARY KEY(`api`, `name`).
                _columnsAiConfig["name"] = TableInfo.Column("name", "TEXT", true, 2, null, 1)
                _columnsAiConfig["version"] = TableInfo.Column("version", "INTEGER", true, 0, null, 1)
                _columnsAiConfig["disabled"] = TableInfo.Column("disabled", "INTEGER", true, 0, null, 1)
                _columnsAiConfig["origin"] = TableInfo.Column("origin", "INTEGER", true, 0, null, 1)
                _columnsAiConfig["jsonSource"] = TableInfo.Column("jsonSource", "TEXT", true, 0, null, 1)
                _columnsAiConfig["modifyTime"] = TableInfo.Column("modifyTime", "INTEGER", true, 0, null, 1)
                _columnsAiConfig["appVersionName"] = TableInfo.Column("appVersionName", "TEXT", true, 0, null, 1)
                _columnsAiConfig["appVersionCode"] = TableInfo.Column("appVersionCode", "INTEGER", true, 0, null, 1)
                _columnsAiConfig["osVersion"] = TableInfo.Column("osVersion", "INTEGER", true, 0, null, 1)
                _columnsAiConfig["androidVersion"] = TableInfo.Column("androidVersion", "INTEGER", true, 0, null, 1)
                _columnsAiConfig["otaVersion"] = TableInfo.Column("otaVersion", "TEXT", true, 0, null, 1)
                val _foreignKeysAiConfig: MutableSet<Nothing> = mutableSetOf()
                val _indicesAiConfig: MutableSet<TableInfo.Index> = mutableSetOf<TableInfo.Index>()
                _indicesAiConfig.add(TableInfo.Index("index_ai_config_api", false, listOf("api"), listOf("ASC")))
                _indicesAiConfig.add(TableInfo.Index("index_ai_config_name", false, listOf("name"), listOf("ASC")))
                // All three ai_config indices must exist for equality, including the two
                // single-column ones.
                _indicesAiConfig.add(TableInfo.Index("index_ai_config_api_name", false, listOf("api", "name"), listOf("ASC", "ASC")))
                val _infoAiConfig: TableInfo = TableInfo("ai_config", _columnsAiConfig, _foreignKeysAiConfig, _indicesAiConfig)
                val _existingAiConfig: TableInfo = TableInfo.read(connection, "ai_config")
                // This is reached only when remote_resource and local_resource already matched, so
                // true here means all three tables match.
                return if (!_infoAiConfig.equals(_existingAiConfig)) {
                    RoomOpenDelegate.ValidationResult(false, "ai_config(com.xiaomi.aiservice.configuration.db.AIConfigEntity).\n Expected:\n" + _infoAiConfig + "\n Found:\n" + _existingAiConfig)
                } else {
                    RoomOpenDelegate.ValidationResult(true, null)
                }
            }
        }
    }
}
