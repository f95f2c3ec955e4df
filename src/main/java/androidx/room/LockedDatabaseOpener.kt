package androidx.room

import app.crashlog.CrashLogConfigManager
import app.runtime.AppFlags
import sqlite.Connection

/**
 * What runs once a database file is locked: the wrapped driver (the manager's appId) opens the
 * file and the open connection is returned. [flags] holds the open settings the lock was taken
 * with.
 */
class LockedDatabaseOpener(
    private val flags: AppFlags,
    private val manager: CrashLogConfigManager,
    private val fileName: String
) : () -> Any {
    override fun invoke(): Any = (manager.appId as Connection).createStatement(fileName)
}
