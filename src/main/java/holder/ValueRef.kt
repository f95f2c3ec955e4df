package holder

/**
 * Holds one part of a loaded plugin (its class loader, context or instance). The registry lets the
 * part go by setting [parent], the held value, to null.
 */
class ValueRef<T>(@Volatile var parent: T?) {
    override fun toString(): String = "ValueRef($parent)"
}
