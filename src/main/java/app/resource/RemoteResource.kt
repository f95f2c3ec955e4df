/*
 * Describes a downloadable resource file by id, version, hash, URL and type, with mutable ready
 * and encrypted flags. Equality and hashing use only the eight constructor values, so two
 * instances that differ only in ready or encrypted are equal and collide in hashed sets.
 */
package app.resource

import app.storage.dao.BaseEntity
import com.xiaomi.aiservice.configuration.base.ResType

class RemoteResource(
    val id: String,
    val version: Long,
    val fileName: String,
    val fileSize: Long,
    val fileHash: String,
    val fileUrl: String,
    val type: ResType,
    val share: Boolean
) : BaseEntity() {
    var ready: Boolean = false
    var encrypted: Boolean = false

    /**
     * Joins id and version, so id "m1" with version 3 gives "m1:3" and each version is cached
     * separately.
     */
    fun cacheKey() = "$id:$version"


    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is RemoteResource) return false

        if (id != other.id) return false
        if (version != other.version) return false
        if (fileName != other.fileName) return false
        if (fileSize != other.fileSize) return false
        if (fileHash != other.fileHash) return false
        if (fileUrl != other.fileUrl) return false
        if (type != other.type) return false
        if (share != other.share) return false

        return true
    }

    /**
     * Combines the same eight fields as equals with the 31 multiplier, so equal objects always get
     * equal hashes.
     */
    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + version.hashCode()
        result = 31 * result + fileName.hashCode()
        result = 31 * result + fileSize.hashCode()
        result = 31 * result + fileHash.hashCode()
        result = 31 * result + fileUrl.hashCode()
        result = 31 * result + type.hashCode()
        result = 31 * result + share.hashCode()
        return result
    }

    override fun toString(): String {
        return "RemoteResource(id=$id, version=$version, fileName=$fileName, fileSize=$fileSize, fileHash=$fileHash, fileUrl=$fileUrl, type=$type, share=$share)"
    }


}
