package app.storage.dao

import androidx.room.RoomDatabase

/**
 * Holds the database and one insert adapter, created once per DAO.
 */
public class AiConfigDao(__db: RoomDatabase) {
  public val db: RoomDatabase
  public val insertAdapter: AiConfigInsertAdapter

  init {
    db = __db
    insertAdapter = AiConfigInsertAdapter()
  }
}
