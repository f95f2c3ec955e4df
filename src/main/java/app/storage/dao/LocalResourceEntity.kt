/*
 * Defines the local_resource row, keyed by id and version. toEntity turns it into the
 * LocalResource subclass that its type calls for, filled from the row's key fields and its JSON
 * text.
 */
package app.storage.dao

import ai.resource.LocalResource
import ai.resource.FileResource
import ai.resource.PathResource
import ai.resource.PluginResource
import androidx.room.Entity
import com.xiaomi.aiservice.configuration.base.ResScheme
import com.xiaomi.aiservice.configuration.base.ResType

/**
 * Room entity for the `local_resource` table.
 */
@Entity(tableName = "local_resource", primaryKeys = ["id", "version"])
public class LocalResourceEntity(
    val id: String,
    val version: Long,
    val type: ResType,
    val scheme: ResScheme,
    val unwrapped: Boolean //解压
) : BaseEntity() {

    var processTime: Long = 0L
    var jsonSource: String = ""

    /**
     * Picks FileResource for LIBRARY and FILE, PluginResource for PLUGIN and PathResource for
     * MODEL, then copies the key fields. It returns whatever parseJson returns when given
     * jsonSource.
     */
    fun toEntity(): LocalResource {
        return when (type) {
            ResType.LIBRARY, ResType.FILE -> FileResource()
            ResType.PLUGIN -> PluginResource()
            ResType.MODEL -> PathResource()
        }.also {
            it.resourceId = id
            it.version = version
            it.type = type
            it.scheme = scheme
            it.unwrapped = unwrapped
        }.parseJson(jsonSource)
    }


    /**
     * Equality and hash cover only the five constructor fields, so processTime, jsonSource and the
     * BaseEntity fields are ignored.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is LocalResourceEntity) return false
        if (id != other.id) return false
        if (version != other.version) return false
        if (type != other.type) return false
        if (scheme != other.scheme) return false
        if (unwrapped != other.unwrapped) return false

        return true
    }

    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + version.hashCode()
        result = 31 * result + type.hashCode()
        result = 31 * result + scheme.hashCode()
        result = 31 * result + unwrapped.hashCode()
        return result
    }

    override fun toString(): String {
        return "LocalResourceEntity(id=$id, version=$version, type=$type, scheme=$scheme, unwrapped=$unwrapped)"
    }

}
