/*
 * Room database that declares three DAO accessors; the companion holds a shared migration object
 * and a nullable instance slot that starts unset.
 */
package com.xiaomi.aiservice.configuration.db

import androidx.room.RoomDatabase
import app.ai.callback.PopupLayoutHelper
import app.storage.dao.AiConfigDao
import app.storage.dao.LocalResourceDao
import app.storage.dao.ResourceDao

abstract class AIDatabase : RoomDatabase() {
    abstract fun getAiConfigDao(): AiConfigDao
    abstract fun getLocalResourceDao(): LocalResourceDao
    abstract fun getResourceDao(): ResourceDao

    companion object {
        val dbMigration = PopupLayoutHelper(13)
        var instance: AIDatabase? = null
    }
}
