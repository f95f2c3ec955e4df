package com.xiaomi.aiservice.configuration

class LazyHolder(private val creator: (Any?) -> Any?) {

    @Volatile
    private var value: Any? = null

    fun get(arg: Any?): Any? {
        var result = value
        // Double-checked locking: the volatile field publishes the value across threads.
        if (result == null) {
            synchronized(this) {
                result = value
                // A null result is not cached, so the creator runs again on the next get.
                if (result == null) {
                    result = creator.invoke(arg)
                    value = result
                }
            }
        }
        return result
    }

}
