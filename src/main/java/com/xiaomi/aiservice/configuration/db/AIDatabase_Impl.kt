/*
 * Concrete Room database for the remote_resource, local_resource and ai_config tables. Each DAO is
 * built lazily on its first request and then reused. The open delegate calls l once the connection
 * is open. The invalidation tracker and clearAllTables both work on the same three tables. No type
 * converters, auto migrations or auto migration specs are declared.
 */
package com.xiaomi.aiservice.configuration.db

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.sqlite.SQLiteConnection
import app.storage.dao.AiConfigDao
import app.storage.dao.DaoProvider
import app.storage.dao.LocalResourceDao
import app.storage.dao.ResourceDao
import download.DatabaseCallback

public class AIDatabase_Impl : AIDatabase() {
  /**
   * lazy keeps one DAO per database, so its DaoProvider initializer runs only on the first
   * getResourceDao call.
   */
  private val resourceDao: Lazy<ResourceDao> = lazy(DaoProvider(this, 0))

  private val localResourceDao: Lazy<LocalResourceDao> = lazy(DaoProvider(this, 1))

  private val aiConfigDao: Lazy<AiConfigDao> = lazy(DaoProvider(this, 2))

  protected override fun createOpenDelegate(): RoomOpenDelegate = DatabaseCallback(this)

  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, MutableSet<String>> = mutableMapOf()
    // No shadow or view tables are tracked; a new table must also be listed in clearAllTables.
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "remote_resource", "local_resource",
        "ai_config")
  }

  public override fun clearAllTables() {
    super.performClear(false, "remote_resource", "local_resource", "ai_config")
  }

  /** Called by the open delegate once the connection is open. */
  public fun l(connection: SQLiteConnection) {
    // Change notifications for the three tables depend on the tracker being bound to this
    // connection.
    internalInitInvalidationTracker(connection)
  }

  public override fun createAutoMigrations(autoMigrationSpecs: Map<kotlin.reflect.KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> = mutableListOf()

  protected override fun getRequiredTypeConverterClasses(): Map<kotlin.reflect.KClass<*>, List<kotlin.reflect.KClass<*>>> {
    val _daoMap: LinkedHashMap<kotlin.reflect.KClass<*>, List<kotlin.reflect.KClass<*>>> =
        LinkedHashMap()
    _daoMap.put(ResourceDao::class, emptyList())
    _daoMap.put(LocalResourceDao::class, emptyList())
    _daoMap.put(AiConfigDao::class, emptyList())
    return _daoMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<kotlin.reflect.KClass<out AutoMigrationSpec>> = mutableSetOf()

  public override fun getAiConfigDao(): AiConfigDao = aiConfigDao.value

  public override fun getLocalResourceDao(): LocalResourceDao = localResourceDao.value

  public override fun getResourceDao(): ResourceDao = resourceDao.value
}
