package app.storage.dao

import androidx.room.RoomDatabase

/** Builds the DAO that [kind] names over [db]: 0 ResourceDao, 1 LocalResourceDao, 2 AiConfigDao. */
class DaoProvider<T>(private val db: RoomDatabase, private val kind: Int) : () -> T {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(): T = when (kind) {
        0 -> ResourceDao(db)
        1 -> LocalResourceDao(db)
        else -> AiConfigDao(db)
    } as T
}
