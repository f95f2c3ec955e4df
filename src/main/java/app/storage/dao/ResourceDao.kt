package app.storage.dao

import androidx.room.RoomDatabase
import app.storage.converter.ResourceTypeConverter
import download.DaoInsertAdapter

public class ResourceDao(__db: RoomDatabase) {
  public val converters: ResourceTypeConverter
  public val db: RoomDatabase
  public val insertAdapter: DaoInsertAdapter

  init {
    converters = ResourceTypeConverter()
    db = __db
    // Shares DaoInsertAdapter with LocalResourceDao; only the first argument differs, 2 versus 1.
    insertAdapter = DaoInsertAdapter(2, this)
  }

}
