/*
 * Describes a single local file whose name, size and path are read from and written to JSON under
 * the keys name, size and path. Its size is filled in lazily from disk, and its type is fixed to
 * FILE when it is constructed.
 */
package ai.resource

import com.xiaomi.aiservice.configuration.base.ResType
import org.json.JSONObject
import java.io.File

class FileResource : LocalResource() {
    var fileSize = 0L
    var fileName = ""
    var filePath = ""

    init {
        setType(ResType.FILE)
        fileName = ""
        filePath = ""
    }

    override fun parseJson(json: String): LocalResource {
        super.parseJson(json)
        val o = JSONObject(json)
        fileName = o.optString("name")
        fileSize = o.optLong("size")
        filePath = o.optString("path")
        return this
    }

    override fun getPath(): String {
        return filePath
    }

    override fun getSize(): Long {
        // A stored size of 0 means unknown, so the length is read from disk. File.length() also
        // returns 0 for a missing file, so a missing file is checked again on every call.
        if (fileSize == 0L) {
            fileSize = File(filePath).length()
        }
        return fileSize
    }

    override fun toJson(): JSONObject {
        val o = super.toJson()
        o.put("name", fileName)
        // The stored field is written rather than getSize(), so the JSON holds 0 if the size was
        // never loaded or computed.
        o.put("size", fileSize)
        o.put("path", filePath)
        return o
    }
}
