package app.storage.dao

import androidx.room.RoomDatabase
import app.storage.converter.ResourceTypeConverter
import download.DaoInsertAdapter

public class LocalResourceDao(__db: RoomDatabase) {
  public val converters: ResourceTypeConverter
  public val db: RoomDatabase
  public val insertAdapter: DaoInsertAdapter

  init {
    converters = ResourceTypeConverter()
    db = __db
    // DaoInsertAdapter is shared with ResourceDao, which passes 2 instead of 1.
    insertAdapter = DaoInsertAdapter(1, this)
  }
}
