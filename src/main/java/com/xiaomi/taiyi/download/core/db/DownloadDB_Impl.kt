/*
 * Concrete Room database for downloads. It builds one DownloadComponent as the DAO on first use
 * and watches only download_table for changes. Opening is handed to DatabaseCallback. No
 * auto-migrations are declared, and DownloadDao is registered as needing no type converters.
 */
package com.xiaomi.taiyi.download.core.db

import androidx.room.RoomOpenDelegate
import androidx.room.InvalidationTracker
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import download.DownloadDao
import androidx.sqlite.SQLiteConnection
import download.DatabaseCallback
import download.DownloadComponent
import kotlin.reflect.KClass

class DownloadDB_Impl : DownloadDB() {

  /**
   * Created on the first getDownloadDao call and reused afterwards, so every caller shares one
   * DownloadComponent.
   */
  val daoLazy = lazy { DownloadComponent(this) }
  override fun getDownloadDao(): DownloadDao {
        return daoLazy.value
    }


    override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
        return mutableListOf()
    }


    override fun createInvalidationTracker(): InvalidationTracker {
        // The two empty maps mean no shadow tables and no views are tracked; only download_table
        // is observed.
        return InvalidationTracker(this, mutableMapOf(), mutableMapOf(), "download_table")
    }


    override fun createOpenDelegate(): RoomOpenDelegate {
        return DatabaseCallback(this)
    }

    /**
     * Passes false for foreign keys and clears only download_table.
     */
    override fun clearAllTables() = performClear(false, "download_table")

    /** Lets the open delegate start the invalidation tracker on the opened connection. */
    fun l(connection: SQLiteConnection) = internalInitInvalidationTracker(connection)

    override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
        return mutableSetOf()
    }

    override fun getRequiredTypeConverterClasses(): LinkedHashMap<KClass<*>, List<KClass<*>>> {
        val map = LinkedHashMap<KClass<*>, List<KClass<*>>>()
        // An empty list here records that DownloadDao needs no type converters.
        map[DownloadDao::class] = emptyList()
        return map
    }
}
