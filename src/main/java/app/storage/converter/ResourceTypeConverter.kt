package app.storage.converter

import com.xiaomi.aiservice.configuration.base.ResType

/** Room converter: a ResType is stored by its name. */
class ResourceTypeConverter {
    fun toResType(value: String): ResType = ResType.valueOf(value)

    companion object {
        fun toResType(value: String): ResType = ResType.valueOf(value)
    }
}
