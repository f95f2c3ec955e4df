package androidx.room

import kotlin.jvm.internal.Ref

/**
 * Emits the names of the tables whose versions changed since the previous call, or all table
 * names on the first call when [emitAllFirst] is set, and then remembers the new versions.
 */
internal class InvalidatedTablesCollector(
    @JvmField val lastVersions: Ref.ObjectRef<IntArray?>,
    @JvmField val emitAllFirst: Boolean,
    @JvmField val collector: kotlinx.coroutines.flow.FlowCollector<Set<String>>,
    @JvmField val tableNames: Array<String>,
    @JvmField val tableIds: IntArray,
) : kotlinx.coroutines.flow.FlowCollector<Any?> {
    suspend fun onVersions(versions: IntArray) {
        val lastVersionsElement = lastVersions.element
        // On the first call nothing is compared. All names are emitted only if emitAllFirst is set, and the
        // versions are stored either way.
        if (lastVersionsElement == null) {
            if (emitAllFirst) {
                collector.emit(tableNames.toSet())
            }
        } else {
            val invalidatedTablesList: MutableList<String> = mutableListOf()
            tableNames.forEachIndexed { tableIndex, tableName ->
                val versionSnapshot = checkNotNull(lastVersions.element) {
                    "Required value was null."
                }
                // tableIds[i] gives the slot in versions for tableNames[i]. The two must have equal length and the
                // same order.
                val tableId = tableIds[tableIndex]
                if (versionSnapshot[tableId] != versions[tableId]) {
                    invalidatedTablesList.add(tableName)
                }
            }
            // Nothing is emitted when no version changed.
            if (invalidatedTablesList.isNotEmpty()) {
                collector.emit(invalidatedTablesList.toSet())
            }
        }
        // The snapshot is replaced only after any emit returns. If emit throws, the previous
        // versions stay.
        lastVersions.element = versions
    }

    override suspend fun emit(value: Any?) {
        onVersions(value as IntArray)
    }
}
