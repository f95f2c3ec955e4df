/*
 * Describes one installable resource file by id, version, path, name, size, hash, type and
 * priority, with a mutable installed flag; toString shows only id and version.
 */
package install

import com.xiaomi.aiservice.configuration.base.ResType

class Install(
    val id: String,
    val version: Long,
    val filePath: String,
    val fileName: String,
    val fileSize: Long,
    val fileHash: String,
    val type: ResType,
    val priority: Int
) {
    var installed: Boolean = false

    override fun toString(): String {
        return "Install[$id, $version]"
    }
}
