package androidx.room

internal interface G_2 : PooledConnection {
    /** Runs [block] inside a transaction of the given [type]. */
    suspend fun <R> a(type: Transactor.SQLiteTransactionType, block: suspend Transactor.() -> R): R

    suspend fun b()
}
