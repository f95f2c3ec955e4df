/*
 * A resource identified by a single path, whose size is taken from JSON or computed through
 * FloatingActivityHelper and then cached. It is open so that PluginResource can build on it, but
 * path and size lookup are final.
 */
package ai.resource

import app.util.FloatingActivityHelper
import org.json.JSONObject

open class PathResource : LocalResource() {
    var cachedSize = 0L
    /**
     * The getter is renamed pathValue so it doesn't clash with the getPath() override.
     */
    @get:JvmName("pathValue")
    var path = ""

    override fun parseJson(json: String): LocalResource {
        super.parseJson(json)
        val o = JSONObject(json)
        cachedSize = o.optLong("size")
        path = o.optString("path")
        return this
    }

    final override fun getPath(): String {
        return path
    }

    final override fun getSize(): Long {
        // A size of 0, which is what a missing "size" key yields, or a negative size, is
        // recomputed rather than trusted.
        if (cachedSize > 0) {
            return cachedSize
        }
        cachedSize = FloatingActivityHelper.getTotalSize(path)
        return cachedSize
    }

    override fun toJson(): JSONObject {
        val o = super.toJson()
        // Calls getSize(), so serializing can trigger the size computation.
        o.put("size", getSize())
        o.put("path", path)
        return o
    }

}
