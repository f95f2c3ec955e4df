/*
 * Gives blocking Room access to AiConfigEntity rows. Reads run read-only outside a transaction,
 * and writes run inside one. Each method hands the work to an operation object picked by an
 * integer.
 */
package app.storage.dao

import androidx.room.DaoQuery
import androidx.room.RoomDatabase
import androidx.room.util.performBlocking
import download.ConfigResourceOps
import download.DownloadResourceOps

public class AiConfigDao(__db: RoomDatabase) {
  public val db: RoomDatabase
  public val insertAdapter: AiConfigInsertAdapter

  init {
    db = __db
    // Built once per DAO and kept for the insert operations, which receive this DAO.
    insertAdapter = AiConfigInsertAdapter()
  }

  /**
   * The untyped result of performBlocking is cast to Unit.
   */
  public fun addConfig(entity: AiConfigEntity): Unit =
      performBlocking(db, false, true, DownloadResourceOps(2, this, entity)) as Unit

  /** The newest row of this name, or null. */
  public fun getConfig(name: String): AiConfigEntity? =
      performBlocking(db, true, false, ConfigResourceOps(name, 2)) as AiConfigEntity?

  public fun listAllData(): List<AiConfigEntity> = performBlocking(db, true, false, DaoQuery<List<AiConfigEntity>>(2))

  /** Drops the rows copied from the system partition (origin 1). */
  public fun deleteSystemPartition(): Unit = performBlocking(db, false, true, DaoQuery<Unit>(3))
}
