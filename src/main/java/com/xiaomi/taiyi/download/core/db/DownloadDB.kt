/*
 * Room database base class that exposes the download DAO accessor to callers.
 */
package com.xiaomi.taiyi.download.core.db

import androidx.room.RoomDatabase
import download.DownloadDao

abstract class DownloadDB : RoomDatabase() {
    abstract fun getDownloadDao(): DownloadDao
}
