package com.xiaomi.taiyi.download.core.db

import androidx.emoji2.text.f_2
import androidx.room.InvalidationTracker
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import download.DownloadDao
import download.DownloadDao_Impl
import download.DownloadOpenDelegate
import kotlin.reflect.KClass

class DownloadDB_Impl : DownloadDB() {

  /**
   * Lazy, so the DAO is built once on first request and then reused.
   */
  val daoLazy = lazy { DownloadDao_Impl(this) }
  override fun getDownloadDao(): DownloadDao {
        return daoLazy.value
    }


    override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
        return mutableListOf()
    }


    override fun createInvalidationTracker(): InvalidationTracker {
        // Only download_table is observed; both maps are empty because there are no shadow tables
        // or views.
        return InvalidationTracker(this, mutableMapOf(), mutableMapOf(), "download_table")
    }


    override fun createOpenDelegate(): f_2 {
        return DownloadOpenDelegate(this)
    }

    override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
        // No auto-migrations are declared, so none are required or created.
        return mutableSetOf()
    }

    override fun getRequiredTypeConverterClasses(): LinkedHashMap<KClass<*>, List<KClass<*>>> {
        val map = LinkedHashMap<KClass<*>, List<KClass<*>>>()
        // DownloadDao needs no type converters, hence the empty list.
        map[DownloadDao::class] = emptyList()
        return map
    }
}
