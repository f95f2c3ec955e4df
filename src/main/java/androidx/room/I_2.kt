package androidx.room

import kotlin.jvm.internal.Ref

/**
 * Emits the names of the tables whose versions changed since the previous call, or all table
 * names on the first call when [b] is set, and then remembers the new versions.
 */
internal class I_2(
    @JvmField val a: Ref.ObjectRef<IntArray?>,
    @JvmField val b: Boolean,
    @JvmField val c: kotlinx.coroutines.flow.FlowCollector<Set<String>>,
    @JvmField val d: Array<String>,
    @JvmField val e: IntArray,
) : kotlinx.coroutines.flow.FlowCollector<Any?> {
    suspend fun a(versions: IntArray) {
        val lastVersionsElement = a.element
        // On the first call nothing is compared. All names are emitted only if b is set, and the
        // versions are stored either way.
        if (lastVersionsElement == null) {
            if (b) {
                c.emit(d.toSet())
            }
        } else {
            val invalidatedTablesList: MutableList<String> = mutableListOf()
            d.forEachIndexed { tableIndex, tableName ->
                val versionSnapshot = checkNotNull(a.element) {
                    "Required value was null."
                }
                // e[i] gives the slot in versions for d[i]. d and e must have equal length and the
                // same order.
                val tableId = e[tableIndex]
                if (versionSnapshot[tableId] != versions[tableId]) {
                    invalidatedTablesList.add(tableName)
                }
            }
            // Nothing is emitted when no version changed.
            if (invalidatedTablesList.isNotEmpty()) {
                c.emit(invalidatedTablesList.toSet())
            }
        }
        // The snapshot is replaced only after any emit returns. If emit throws, the previous
        // versions stay.
        a.element = versions
    }

    override suspend fun emit(value: Any?) {
        a(value as IntArray)
    }
}
