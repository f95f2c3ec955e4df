package app.viewmodel

/**
 * Extra values handed to a ViewModel factory, looked up by typed keys.
 */
abstract class Extras {
    @JvmField
    val map: MutableMap<ExtrasKey<*>, Any?> = LinkedHashMap()
}

/** The key of one extra; T is the type of its value. */
interface ExtrasKey<T>

object ExtrasDefaults {
    /** Extras without any value. */
    object Empty : Extras()
}
