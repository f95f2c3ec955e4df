/*
 * Binds an AiConfigEntity to Room's insert statement for ai_config. createQuery supplies the SQL,
 * and bind fills its twelve placeholders in the same column order.
 */
package app.storage.dao

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

public class AiConfigInsertAdapter : EntityInsertAdapter<AiConfigEntity>() {
  public override fun bind(statement: SQLiteStatement, entity: AiConfigEntity) {
    statement.bindText(1, entity.api)
    statement.bindText(2, entity.name)
    statement.bindLong(3, entity.version)
    // SQLite has no boolean type, so disabled is stored as 1 or 0.
    val _tmp: Int = if (entity.disabled) 1 else 0
    statement.bindLong(4, _tmp.toLong())
    statement.bindLong(5, entity.origin.toLong())
    statement.bindText(6, entity.configJson)
    statement.bindLong(7, entity.modifyTime)
    statement.bindText(8, entity.appVersionName)
    statement.bindLong(9, entity.appVersionCode)
    statement.bindLong(10, entity.osVersion.toLong())
    statement.bindLong(11, entity.androidVersion.toLong())
    statement.bindText(12, entity.otaVersion)
  }

  public override fun createQuery(): String {
    // Because of INSERT OR REPLACE, a row with the same api and name is overwritten rather than
    // rejected.
    return "INSERT OR REPLACE INTO `ai_config` (`api`,`name`,`version`,`disabled`,`origin`,`jsonSource`,`modifyTime`,`appVersionName`,`appVersionCode`,`osVersion`,`androidVersion`,`otaVersion`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)"
  }
}
