/*
 * Gives blocking Room access to local_resource rows. Writes run in a transaction and reads run
 * read-only. Most methods use shared operation objects chosen by an integer, while getByVersion
 * uses LocalResourceLookup and deleteSystemResources runs its SQL inline.
 */
package app.storage.dao

import androidx.room.DaoQuery
import androidx.room.RoomDatabase
import androidx.room.util.performBlocking
import com.xiaomi.aiservice.configuration.base.ResScheme
import download.ConfigResourceOps
import download.DownloadResourceOps
import app.storage.converter.ResourceTypeConverter
import download.EntityInsertAdapter

public class LocalResourceDao(__db: RoomDatabase) {
  public val converters: ResourceTypeConverter
  public val db: RoomDatabase
  public val insertAdapter: EntityInsertAdapter

  init {
    converters = ResourceTypeConverter()
    db = __db
    // EntityInsertAdapter is shared with ResourceDao, which passes 2 instead of 1.
    insertAdapter = EntityInsertAdapter(1, this)
  }

  public fun addResource(entity: LocalResourceEntity): Unit =
      performBlocking(db, false, true, DownloadResourceOps(3, this, entity)) as Unit

  /**
   * Resolved by LocalResourceLookup, which is given this DAO so it can reach converters.
   */
  public fun getByVersion(id: String, version: Long): LocalResourceEntity? =
      performBlocking(db, true, false, LocalResourceLookup(id, version, this))

  /** The row of the highest version of this id, or null. */
  public fun getLatestById(id: String): LocalResourceEntity? =
      performBlocking(db, true, false, ConfigResourceOps(id, 3)) as LocalResourceEntity?

  public fun listAllData(): List<LocalResourceEntity> = performBlocking(db, true, false, DaoQuery<List<LocalResourceEntity>>(4))

  /**
   * Runs as a write in a transaction and removes every row whose scheme equals the given one.
   */
  public fun deleteSystemResources(scheme: ResScheme): Unit = performBlocking(db, false, true) { connection ->
    connection.prepare("DELETE FROM local_resource WHERE scheme = ?").use {
      // The scheme is matched by its enum name, the same text LocalResourceLookup reads back with
      // ResScheme.valueOf.
      it.bindText(1, scheme.name)
      it.step()
    }
    Unit
  }
}
