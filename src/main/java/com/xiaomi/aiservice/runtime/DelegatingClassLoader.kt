/*
 * Chains class loaders: each link asks its own loader first, then the next link, and returns null
 * instead of throwing when no link finds the class.
 */
package com.xiaomi.aiservice.runtime

class DelegatingClassLoader private constructor(
    private val mode: Int,
    private val current: ClassLoader,
    private val parent: DelegatingClassLoader?,
) :
    ClassLoader() {
    constructor(cur: ClassLoader, next: DelegatingClassLoader?) : this(0, cur, next)

    constructor(cur: ClassLoader, next: DelegatingClassLoader?, variant: Byte) : this(1, cur, next)

    /**
     * The next link runs this same lookup, so a miss walks the whole chain; the superclass parent
     * is never consulted here.
     */
    override fun loadClass(name: String?): Class<*>? {
        var cls: Class<*>? = null
        cls = try {
            current.loadClass(name)
        } catch (_: ClassNotFoundException) {
            null
        }
        if (cls != null) {
            return cls
        }
        return try {
            parent?.loadClass(name)
        } catch (_: ClassNotFoundException) {
            null
        }
    }

    /**
     * Matches loadClass, so lookups that reach findClass through the inherited two-argument
     * loadClass also search the chain.
     */
    override fun findClass(name: String?): Class<*>? {
        var cls: Class<*>? = null
        cls = try {
            current.loadClass(name)
        } catch (_: ClassNotFoundException) {
            null
        }
        if (cls != null) {
            return cls
        }
        return try {
            parent?.loadClass(name)
        } catch (_: ClassNotFoundException) {
            null
        }
    }
}
