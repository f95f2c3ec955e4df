package com.xiaomi.aiservice.configuration

/**
 * Double-checked lazy holder: the first get builds the value from its argument, and later
 * arguments are ignored.
 */
class LazyHolder<T>(private val creator: (Any?) -> T) {

    @Volatile
    private var value: T? = null

    operator fun get(arg: Any?): T {
        var result = value
        // A creator that returns null is called again on the next get, because null counts as not
        // yet created.
        if (result == null) {
            synchronized(this) {
                result = value
                if (result == null) {
                    result = creator.invoke(arg)
                    value = result
                }
            }
        }
        return result as T
    }

}
