package androidx.room

/** What runs when a database file cannot be locked: the open fails, naming the file. */
class DatabaseLockFailure(private val fileName: String) : (Throwable) -> Unit {
    override fun invoke(error: Throwable) {
        throw IllegalStateException("Unable to open database '$fileName'. Was a proper path / name used in Room's database builder?", error)
    }
}
