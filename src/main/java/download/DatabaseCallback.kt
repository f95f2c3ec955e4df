package download

import com.xiaomi.aiservice.configuration.db.AIDatabase_Impl
import com.xiaomi.taiyi.download.core.db.DownloadDB_Impl

/**
 * Room open delegate shared by the download database and the AI configuration database:
 * creates, drops and validates their tables.
 */
public class DatabaseCallback : androidx.emoji2.text.f_2 {
    // 0 for the download database, 1 for the AI configuration database
    public val kind: Int
    public val database: androidx.room.B_2

    /**
     * The first string matches the identity hash written into room_master_table in a() for kind 1.
     * Changing one without the other leaves them out of step.
     */
    public constructor(database: AIDatabase_Impl) : super(1, "610ea88f3994f41623dba579c1fa6a2a", "e51686f7e6b47350fcbdaa43da40b434", ) {
        kind = 1
        this.database = database
    }

    /**
     * The first string matches the identity hash written into room_master_table in a() for kind 0.
     * Changing one without the other leaves them out of step.
     */
    public constructor(database: DownloadDB_Impl) : super(1, "08c7bd928c7dea83c08ee08d61516124", "beb4d29d3bf04caa6bc236cc3316123b", ) {
        kind = 0
        this.database = database
    }

    /**
     * Creates the schema for the database chosen by kind, and any kind other than 0 takes the AI
     * configuration branch. Every statement uses IF NOT EXISTS, so running it again on an existing
     * file keeps the tables and their rows. Column names, types and order here must stay in step
     * with the expected columns built in g() and with the insert queries in EntityInsertAdapter.
     */
    override fun a(connection: sqlite.Statement) {
        when (kind) {
            0 -> {
                androidx.databinding.f_2.k(connection, "CREATE TABLE IF NOT EXISTS `download_table` (`fileId` TEXT NOT NULL, `downloadId` INTEGER NOT NULL, `state` TEXT NOT NULL, `code` INTEGER NOT NULL, `fileName` TEXT NOT NULL, `fileUrl` TEXT NOT NULL, `filePath` TEXT NOT NULL, `totalSize` INTEGER NOT NULL, `offsetSize` INTEGER NOT NULL, `sha256` TEXT NOT NULL, `createTime` INTEGER NOT NULL, `modifyTime` INTEGER NOT NULL, `cost` INTEGER NOT NULL, `times` INTEGER NOT NULL, PRIMARY KEY(`fileId`))")
                // This index is declared again in g() under the same name with the same column. A
                // mismatch in name or columns makes g() report the table as different.
                androidx.databinding.f_2.k(connection, "CREATE INDEX IF NOT EXISTS `index_download_table_fileId` ON `download_table` (`fileId`)")
                androidx.databinding.f_2.k(connection, "CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
                // The row id is fixed, so INSERT OR REPLACE keeps a single row and overwrites its
                // hash rather than adding a second one.
                androidx.databinding.f_2.k(connection, "INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '08c7bd928c7dea83c08ee08d61516124')")
            }
            else -> {
                // Keyed on id alone, so remote_resource holds one row per id, and a newer version
                // replaces the older one.
                androidx.databinding.f_2.k(connection, "CREATE TABLE IF NOT EXISTS `remote_resource` (`id` TEXT NOT NULL, `version` INTEGER NOT NULL, `fileName` TEXT NOT NULL, `fileSize` INTEGER NOT NULL, `fileHash` TEXT NOT NULL, `fileUrl` TEXT NOT NULL, `type` TEXT NOT NULL, `share` INTEGER NOT NULL, `encrypted` INTEGER NOT NULL, `modifyTime` INTEGER NOT NULL, `appVersionName` TEXT NOT NULL, `appVersionCode` INTEGER NOT NULL, `osVersion` INTEGER NOT NULL, `androidVersion` INTEGER NOT NULL, `otaVersion` TEXT NOT NULL, PRIMARY KEY(`id`))")
                androidx.databinding.f_2.k(connection, "CREATE INDEX IF NOT EXISTS `index_remote_resource_id` ON `remote_resource` (`id`)")
                // Keyed on (id, version), so several versions of one id can sit side by side here,
                // unlike remote_resource.
                androidx.databinding.f_2.k(connection, "CREATE TABLE IF NOT EXISTS `local_resource` (`id` TEXT NOT NULL, `version` INTEGER NOT NULL, `type` TEXT NOT NULL, `scheme` TEXT NOT NULL, `unwrapped` INTEGER NOT NULL, `jsonSource` TEXT NOT NULL, `processTime` INTEGER NOT NULL, `modifyTime` INTEGER NOT NULL, `appVersionName` TEXT NOT NULL, `appVersionCode` INTEGER NOT NULL, `osVersion` INTEGER NOT NULL, `androidVersion` INTEGER NOT NULL, `otaVersion` TEXT NOT NULL, PRIMARY KEY(`id`, `version`))")
                androidx.databinding.f_2.k(connection, "CREATE INDEX IF NOT EXISTS `index_local_resource_id` ON `local_resource` (`id`)")
                androidx.databinding.f_2.k(connection, "CREATE INDEX IF NOT EXISTS `index_local_resource_id_version` ON `local_resource` (`id`, `version`)")
                // Keyed on (api, name): the same name under two different api values gives two
                // rows.
                androidx.databinding.f_2.k(connection, "CREATE TABLE IF NOT EXISTS `ai_config` (`api` TEXT NOT NULL, `name` TEXT NOT NULL, `version` INTEGER NOT NULL, `disabled` INTEGER NOT NULL, `origin` INTEGER NOT NULL, `jsonSource` TEXT NOT NULL, `modifyTime` INTEGER NOT NULL, `appVersionName` TEXT NOT NULL, `appVersionCode` INTEGER NOT NULL, `osVersion` INTEGER NOT NULL, `androidVersion` INTEGER NOT NULL, `otaVersion` TEXT NOT NULL, PRIMARY KEY(`api`, `name`))")
                androidx.databinding.f_2.k(connection, "CREATE INDEX IF NOT EXISTS `index_ai_config_api` ON `ai_config` (`api`)")
                androidx.databinding.f_2.k(connection, "CREATE INDEX IF NOT EXISTS `index_ai_config_name` ON `ai_config` (`name`)")
                androidx.databinding.f_2.k(connection, "CREATE INDEX IF NOT EXISTS `index_ai_config_api_name` ON `ai_config` (`api`, `name`)")
                androidx.databinding.f_2.k(connection, "CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
                // The row id is fixed, as for the download database, so this hash overwrites any
                // hash already stored in that row.
                androidx.databinding.f_2.k(connection, "INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '610ea88f3994f41623dba579c1fa6a2a')")
            }
        }
    }
    /**
     * Drops only the data tables. room_master_table is left in place, and the next a() overwrites
     * its single row.
     */
    override fun b(connection: sqlite.Statement) {
        when (kind) {
            0 -> {
                androidx.databinding.f_2.k(connection, "DROP TABLE IF EXISTS `download_table`")
            }
            else -> {
                androidx.databinding.f_2.k(connection, "DROP TABLE IF EXISTS `remote_resource`")
                androidx.databinding.f_2.k(connection, "DROP TABLE IF EXISTS `local_resource`")
                androidx.databinding.f_2.k(connection, "DROP TABLE IF EXISTS `ai_config`")
            }
        }
    }
    override fun c(connection: sqlite.Statement) {
    }
    /**
     * The cast matches because each constructor sets kind and database together: kind 0 only ever
     * comes with DownloadDB_Impl, and kind 1 with AIDatabase_Impl.
     */
    override fun d(connection: sqlite.Statement) {
        when (kind) {
            0 -> (database as DownloadDB_Impl).l(connection)
            else -> (database as AIDatabase_Impl).l(connection)
        }
    }
    override fun e(connection: sqlite.Statement) {
    }
    override fun f(connection: sqlite.Statement) {
        androidx.room.util.a_2.c(connection)
    }
    /**
     * Builds the expected shape of each table and compares it with what a_2.f reads from the
     * connection. The first mismatch returns a message with false, and null with true is returned
     * only when every table matches.
     */
    override fun g(connection: sqlite.Statement) : app.log.SwitchConfig {
        when (kind) {
            0 -> {
                val _columnsDownloadTable: MutableMap<kotlin.String, androidx.room.util.d_2> = mutableMapOf<kotlin.String, androidx.room.util.d_2>()
                // The second argument is the column's position in the PRIMARY KEY, 1 for fileId,
                // and 0 for columns outside the key. The true matches the NOT NULL in a().
                _columnsDownloadTable["fileId"] = androidx.room.util.d_2("fileId", 1, 1, "TEXT", true, null)
                _columnsDownloadTable["downloadId"] = androidx.room.util.d_2("downloadId", 0, 1, "INTEGER", true, null)
                _columnsDownloadTable["state"] = androidx.room.util.d_2("state", 0, 1, "TEXT", true, null)
                _columnsDownloadTable["code"] = androidx.room.util.d_2("code", 0, 1, "INTEGER", true, null)
                _columnsDownloadTable["fileName"] = androidx.room.util.d_2("fileName", 0, 1, "TEXT", true, null)
                _columnsDownloadTable["fileUrl"] = androidx.room.util.d_2("fileUrl", 0, 1, "TEXT", true, null)
                _columnsDownloadTable["filePath"] = androidx.room.util.d_2("filePath", 0, 1, "TEXT", true, null)
                _columnsDownloadTable["totalSize"] = androidx.room.util.d_2("totalSize", 0, 1, "INTEGER", true, null)
                _columnsDownloadTable["offsetSize"] = androidx.room.util.d_2("offsetSize", 0, 1, "INTEGER", true, null)
                _columnsDownloadTable["sha256"] = androidx.room.util.d_2("sha256", 0, 1, "TEXT", true, null)
                _columnsDownloadTable["createTime"] = androidx.room.util.d_2("createTime", 0, 1, "INTEGER", true, null)
                _columnsDownloadTable["modifyTime"] = androidx.room.util.d_2("modifyTime", 0, 1, "INTEGER", true, null)
                _columnsDownloadTable["cost"] = androidx.room.util.d_2("cost", 0, 1, "INTEGER", true, null)
                _columnsDownloadTable["times"] = androidx.room.util.d_2("times", 0, 1, "INTEGER", true, null)
                // No table declares foreign keys, so this set stays empty. Adding a REFERENCES
                // clause in a() would need a matching entry here.
                val _foreignKeysDownloadTable: MutableSet<Nothing> = mutableSetOf()
                val _indicesDownloadTable: MutableSet<androidx.room.util.f_2> = mutableSetOf<androidx.room.util.f_2>()
                // The false matches the plain, non-UNIQUE CREATE INDEX in a(). The single ASC
                // entry pairs with the single column.
                _indicesDownloadTable.add(androidx.room.util.f_2("index_download_table_fileId", false, listOf("fileId"), listOf("ASC")))
                val _infoDownloadTable: androidx.room.util.g = androidx.room.util.g("download_table", _columnsDownloadTable, _foreignKeysDownloadTable, _indicesDownloadTable)
                val _existingDownloadTable: androidx.room.util.g = androidx.room.util.a_2.f(connection, "download_table")
                return if (!_infoDownloadTable.equals(_existingDownloadTable)) {
                    // The message names the table and its entity class, then prints the expected
                    // and found descriptions, one after the other.
                    app.log.SwitchConfig("download_table(com.xiaomi.taiyi.download.core.db.DownloadEntity).\n Expected:\n" + _infoDownloadTable + "\n Found:\n" + _existingDownloadTable, false)
                } else {
                    app.log.SwitchConfig(null, true)
                }
            }
            else -> {
                val _columnsRemoteResource: MutableMap<kotlin.String, androidx.room.util.d_2> = mutableMapOf<kotlin.String, androidx.room.util.d_2>()
                _columnsRemoteResource["id"] = androidx.room.util.d_2("id", 1, 1, "TEXT", true, null)
                _columnsRemoteResource["version"] = androidx.room.util.d_2("version", 0, 1, "INTEGER", true, null)
                _columnsRemoteResource["fileName"] = androidx.room.util.d_2("fileName", 0, 1, "TEXT", true, null)
                _columnsRemoteResource["fileSize"] = androidx.room.util.d_2("fileSize", 0, 1, "INTEGER", true, null)
                _columnsRemoteResource["fileHash"] = androidx.room.util.d_2("fileHash", 0, 1, "TEXT", true, null)
                _columnsRemoteResource["fileUrl"] = androidx.room.util.d_2("fileUrl", 0, 1, "TEXT", true, null)
                _columnsRemoteResource["type"] = androidx.room.util.d_2("type", 0, 1, "TEXT", true, null)
                _columnsRemoteResource["share"] = androidx.room.util.d_2("share", 0, 1, "INTEGER", true, null)
                _columnsRemoteResource["encrypted"] = androidx.room.util.d_2("encrypted", 0, 1, "INTEGER", true, null)
                _columnsRemoteResource["modifyTime"] = androidx.room.util.d_2("modifyTime", 0, 1, "INTEGER", true, null)
                _columnsRemoteResource["appVersionName"] = androidx.room.util.d_2("appVersionName", 0, 1, "TEXT", true, null)
                _columnsRemoteResource["appVersionCode"] = androidx.room.util.d_2("appVersionCode", 0, 1, "INTEGER", true, null)
                _columnsRemoteResource["osVersion"] = androidx.room.util.d_2("osVersion", 0, 1, "INTEGER", true, null)
                _columnsRemoteResource["androidVersion"] = androidx.room.util.d_2("androidVersion", 0, 1, "INTEGER", true, null)
                _columnsRemoteResource["otaVersion"] = androidx.room.util.d_2("otaVersion", 0, 1, "TEXT", true, null)
                val _foreignKeysRemoteResource: MutableSet<Nothing> = mutableSetOf()
                val _indicesRemoteResource: MutableSet<androidx.room.util.f_2> = mutableSetOf<androidx.room.util.f_2>()
                _indicesRemoteResource.add(androidx.room.util.f_2("index_remote_resource_id", false, listOf("id"), listOf("ASC")))
                val _infoRemoteResource: androidx.room.util.g = androidx.room.util.g("remote_resource", _columnsRemoteResource, _foreignKeysRemoteResource, _indicesRemoteResource)
                val _existingRemoteResource: androidx.room.util.g = androidx.room.util.a_2.f(connection, "remote_resource")
                // Tables are checked in the order remote_resource, local_resource, ai_config. A
                // mismatch returns at once, so later tables are not inspected in that call.
                if (!_infoRemoteResource.equals(_existingRemoteResource)) {
                    return app.log.SwitchConfig("remote_resource(com.xiaomi.aiservice.configuration.remote.RemoteResource).\n Expected:\n" + _infoRemoteResource + "\n Found:\n" + _existingRemoteResource, false)
                }
                val _columnsLocalResource: MutableMap<kotlin.String, androidx.room.util.d_2> = mutableMapOf<kotlin.String, androidx.room.util.d_2>()
                _columnsLocalResource["id"] = androidx.room.util.d_2("id", 1, 1, "TEXT", true, null)
                // Position 2 because version is the second column of PRIMARY KEY(`id`, `version`).
                _columnsLocalResource["version"] = androidx.room.util.d_2("version", 2, 1, "INTEGER", true, null)
                _columnsLocalResource["type"] = androidx.room.util.d_2("type", 0, 1, "TEXT", true, null)
                _columnsLocalResource["scheme"] = androidx.room.util.d_2("scheme", 0, 1, "TEXT", true, null)
                _columnsLocalResource["unwrapped"] = androidx.room.util.d_2("unwrapped", 0, 1, "INTEGER", true, null)
                _columnsLocalResource["jsonSource"] = androidx.room.util.d_2("jsonSource", 0, 1, "TEXT", true, null)
                _columnsLocalResource["processTime"] = androidx.room.util.d_2("processTime", 0, 1, "INTEGER", true, null)
                _columnsLocalResource["modifyTime"] = androidx.room.util.d_2("modifyTime", 0, 1, "INTEGER", true, null)
                _columnsLocalResource["appVersionName"] = androidx.room.util.d_2("appVersionName", 0, 1, "TEXT", true, null)
                _columnsLocalResource["appVersionCode"] = androidx.room.util.d_2("appVersionCode", 0, 1, "INTEGER", true, null)
                _columnsLocalResource["osVersion"] = androidx.room.util.d_2("osVersion", 0, 1, "INTEGER", true, null)
                _columnsLocalResource["androidVersion"] = androidx.room.util.d_2("androidVersion", 0, 1, "INTEGER", true, null)
                _columnsLocalResource["otaVersion"] = androidx.room.util.d_2("otaVersion", 0, 1, "TEXT", true, null)
                val _foreignKeysLocalResource: MutableSet<Nothing> = mutableSetOf()
                val _indicesLocalResource: MutableSet<androidx.room.util.f_2> = mutableSetOf<androidx.room.util.f_2>()
                _indicesLocalResource.add(androidx.room.util.f_2("index_local_resource_id", false, listOf("id"), listOf("ASC")))
                // The order list has one entry per column, so ("id", "version") pairs with ("ASC",
                // "ASC").
                _indicesLocalResource.add(androidx.room.util.f_2("index_local_resource_id_version", false, listOf("id", "version"), listOf("ASC", "ASC")))
                val _infoLocalResource: androidx.room.util.g = androidx.room.util.g("local_resource", _columnsLocalResource, _foreignKeysLocalResource, _indicesLocalResource)
                val _existingLocalResource: androidx.room.util.g = androidx.room.util.a_2.f(connection, "local_resource")
                if (!_infoLocalResource.equals(_existingLocalResource)) {
                    return app.log.SwitchConfig("local_resource(com.xiaomi.aiservice.configuration.db.LocalResourceEntity).\n Expected:\n" + _infoLocalResource + "\n Found:\n" + _existingLocalResource, false)
                }
                val _columnsAiConfig: MutableMap<kotlin.String, androidx.room.util.d_2> = mutableMapOf<kotlin.String, androidx.room.util.d_2>()
                _columnsAiConfig["api"] = androidx.room.util.d_2("api", 1, 1, "TEXT", true, null)
                // Position 2 because name follows api in PRIMARY KEY(`api`, `name`).
                _columnsAiConfig["name"] = androidx.room.util.d_2("name", 2, 1, "TEXT", true, null)
                _columnsAiConfig["version"] = androidx.room.util.d_2("version", 0, 1, "INTEGER", true, null)
                _columnsAiConfig["disabled"] = androidx.room.util.d_2("disabled", 0, 1, "INTEGER", true, null)
                _columnsAiConfig["origin"] = androidx.room.util.d_2("origin", 0, 1, "INTEGER", true, null)
                _columnsAiConfig["jsonSource"] = androidx.room.util.d_2("jsonSource", 0, 1, "TEXT", true, null)
                _columnsAiConfig["modifyTime"] = androidx.room.util.d_2("modifyTime", 0, 1, "INTEGER", true, null)
                _columnsAiConfig["appVersionName"] = androidx.room.util.d_2("appVersionName", 0, 1, "TEXT", true, null)
                _columnsAiConfig["appVersionCode"] = androidx.room.util.d_2("appVersionCode", 0, 1, "INTEGER", true, null)
                _columnsAiConfig["osVersion"] = androidx.room.util.d_2("osVersion", 0, 1, "INTEGER", true, null)
                _columnsAiConfig["androidVersion"] = androidx.room.util.d_2("androidVersion", 0, 1, "INTEGER", true, null)
                _columnsAiConfig["otaVersion"] = androidx.room.util.d_2("otaVersion", 0, 1, "TEXT", true, null)
                val _foreignKeysAiConfig: MutableSet<Nothing> = mutableSetOf()
                val _indicesAiConfig: MutableSet<androidx.room.util.f_2> = mutableSetOf<androidx.room.util.f_2>()
                _indicesAiConfig.add(androidx.room.util.f_2("index_ai_config_api", false, listOf("api"), listOf("ASC")))
                _indicesAiConfig.add(androidx.room.util.f_2("index_ai_config_name", false, listOf("name"), listOf("ASC")))
                _indicesAiConfig.add(androidx.room.util.f_2("index_ai_config_api_name", false, listOf("api", "name"), listOf("ASC", "ASC")))
                val _infoAiConfig: androidx.room.util.g = androidx.room.util.g("ai_config", _columnsAiConfig, _foreignKeysAiConfig, _indicesAiConfig)
                val _existingAiConfig: androidx.room.util.g = androidx.room.util.a_2.f(connection, "ai_config")
                return if (!_infoAiConfig.equals(_existingAiConfig)) {
                    app.log.SwitchConfig("ai_config(com.xiaomi.aiservice.configuration.db.AIConfigEntity).\n Expected:\n" + _infoAiConfig + "\n Found:\n" + _existingAiConfig, false)
                } else {
                    app.log.SwitchConfig(null, true)
                }
            }
        }
    }
}
