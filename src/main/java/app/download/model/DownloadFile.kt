/*
 * Describes one file to download together with its mutable pause and progress state. equals and
 * hashCode use only id, name, url and path, so changes to paused, downloadedBytes or
 * allowedNetworks never change equality or the hash.
 */
package app.download.model

import com.xiaomi.taiyi.download.core.data.NetworkType

class DownloadFile(
    val id: String,
    val name: String,
    val url: String,
    val path: String
){
    var paused: Boolean = false
    var downloadedBytes: Long = 0

    /**
     * Starts as Wi-Fi only. The set is mutable, so its contents can change even though the field
     * cannot be reassigned.
     */
    val allowedNetworks: HashSet<NetworkType> = hashSetOf(NetworkType.WIFI)

    override fun equals(o: Any?): Boolean {
        if (this === o) return true
        if (o !is DownloadFile) return false
        return id == o.id
                && name == o.name
                && url == o.url
                && path == o.path
    }

    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + name.hashCode()
        result = 31 * result + url.hashCode()
        result = 31 * result + path.hashCode()
        return result
    }

    override fun toString(): String {
        return "DownloadFile(id=$id, name=$name, url=$url, path=$path)"
    }
}
