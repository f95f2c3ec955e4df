/*
 * Abstract base for local resources, holding the id, version, type, scheme and unwrapped flag.
 * Subclasses supply getPath and getSize. They extend parseJson and toJson by calling the super
 * method first and then adding their own keys.
 */
package ai.resource

import com.xiaomi.aiservice.configuration.base.ResScheme
import com.xiaomi.aiservice.configuration.base.ResType
import org.json.JSONObject

abstract class LocalResource {
    var version = 0L
    var resourceId: String = ""
    /**
     * The setters are renamed on the JVM so they don't clash with the explicit setType and
     * setScheme functions below.
     */
    @set:JvmName("assignType")
    var type: ResType = ResType.FILE
    @set:JvmName("assignScheme")
    var scheme: ResScheme = ResScheme.SANDBOX
    var unwrapped = true

    abstract fun getPath(): String
    abstract fun getSize(): Long
    /**
     * Reads no keys itself, so the base fields are not restored from JSON.
     */
    open fun parseJson(json: String): LocalResource {
        return this
    }

    open fun toJson(): JSONObject {
        val o = JSONObject()
        o.put("id", resourceId)
        o.put("version", version)
        o.put("type", type.name)
        o.put("scheme", scheme.name)
        o.put("unwrapped", unwrapped)
        return o
    }

    /**
     * Final, so every subclass prints the same form, for example "AIResource(abc, 3, FILE,
     * SANDBOX)", without path or size.
     */
    final override fun toString(): String {
        return "AIResource($resourceId, $version, $type, $scheme)"
    }

    fun setScheme(scheme: ResScheme) {
        this.scheme = scheme
    }

    fun setType(type: ResType) {
        this.type = type
    }
}
