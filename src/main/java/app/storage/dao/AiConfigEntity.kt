/*
 * Defines the ai_config row, keyed by api and name. origin and configJson are mutable fields, and
 * partition and jsonSource read and write them under other names.
 */
package app.storage.dao

import androidx.room.ColumnInfo
import androidx.room.Entity

/**
 * Room entity for the `ai_config` table.
 */
@Entity(tableName = "ai_config", primaryKeys = ["api", "name"])
class AiConfigEntity(
    val api: String,
    val name: String,
    val version: Long,
    val disabled: Boolean,
) : BaseEntity() {

    var origin = 0
    /**
     * Stored under the column name jsonSource; the jsonSource property below reads and writes this
     * same field.
     */
    @ColumnInfo(name = "jsonSource")
    var configJson: String = ""

    var jsonSource: String
        get() = configJson
        set(value) {
            configJson = value
        }

    var partition: Int
        get() = origin
        set(value) {
            origin = value
        }

    /**
     * Equality and hash use only the four constructor fields, so origin, configJson and the
     * BaseEntity fields never affect them.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AiConfigEntity) return false
        if (api != other.api) return false
        if (name != other.name) return false
        if (version != other.version) return false
        if (disabled != other.disabled) return false

        return true
    }

    override fun hashCode(): Int {
        var result = api.hashCode()
        result = 31 * result + name.hashCode()
        result = 31 * result + version.hashCode()
        result = 31 * result + disabled.hashCode()
        return result
    }

    override fun toString(): String {
        return "AIConfigEntity(api=$api, name=$name, version=$version, disabled=$disabled)"
    }

}
