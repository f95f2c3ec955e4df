package com.xiaomi.taiyi.sdk.base.data

/** One resource that a config names (read from the config's json by Gson): its id, version and whether it must be present. */
open class AIRes {
    var id: String = ""
    var version: Long = 0
    var required: Boolean = true

    override fun equals(other: Any?) =
        other is AIRes && other.javaClass == javaClass && other.id == id && other.version == version

    override fun hashCode() = id.hashCode() * 31 + version.hashCode()

    override fun toString() = "${javaClass.simpleName}($id, $version)"
}

/** The plugin apk of a config; entry is the class name of its plugin. */
class AIPlugin : AIRes() {
    var entry: String = ""
}

/** A model that a config uses. */
class AIModel : AIRes()

/** A native library that a config uses. */
class AILibrary : AIRes()
