/*
 * Gives blocking Room access to RemoteResource in the same way as the other DAOs. Each write runs
 * in a transaction and each read runs without one, and both are handed to shared operation objects
 * chosen by an integer.
 */
package app.storage.dao

import androidx.room.DaoQuery
import androidx.room.RoomDatabase
import androidx.room.util.performBlocking
import app.resource.RemoteResource
import download.ConfigResourceOps
import download.DownloadResourceOps
import app.storage.converter.ResourceTypeConverter
import download.EntityInsertAdapter

public class ResourceDao(__db: RoomDatabase) {
  public val converters: ResourceTypeConverter
  public val db: RoomDatabase
  public val insertAdapter: EntityInsertAdapter

  init {
    converters = ResourceTypeConverter()
    db = __db
    // Shares EntityInsertAdapter with LocalResourceDao; only the first argument differs, 2 versus 1.
    insertAdapter = EntityInsertAdapter(2, this)
  }

  public fun addResource(resource: RemoteResource): Unit =
      performBlocking(db, false, true, DownloadResourceOps(5, this, resource)) as Unit

  /**
   * The shared operation's result is cast to RemoteResource?, so null passes through as no
   * resource.
   */
  public fun getResource(id: String): RemoteResource? =
      performBlocking(db, true, false, ConfigResourceOps(id, 4)) as RemoteResource?

  public fun listAllData(): List<RemoteResource> = performBlocking(db, true, false, DaoQuery<List<RemoteResource>>(5))

}
