package androidx.room

internal interface TransactionalConnection : PooledConnection {
    /** Runs [block] inside a transaction of the given [type]. */
    suspend fun <R> withTransaction(type: Transactor.SQLiteTransactionType, block: suspend Transactor.() -> R): R

    suspend fun b()
}
