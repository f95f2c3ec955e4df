/*
 * Describes an installed plugin by its id, version and directories. From these it derives an
 * id:version key, a native library search path, a match test over the location fields, and the oat
 * directory under dataDir.
 */
package com.xiaomi.taiyi.plugin.api

import java.io.File

data class PluginProperty(
    val id: String,
    val version: Long,
    val installDir: String,
    val apkPath: String,
    val nativeLibraryDir: String,
    val nativeLibraryDirs: LinkedHashSet<String>,
    val dataDir: String,
    val persistDir: String,
    val entryClass: String
) {
    companion object {
        @JvmStatic
        fun identifier(id: String, version: Long): String {
            // For id "a" and version 3, this gives "a:3".
            return id + ":" + version
        }
    }

    fun identifier(): String {
        return identifier(id, version)
    }

    fun librarySearchPath(): String {
        val size = nativeLibraryDirs.size
        val path = StringBuilder()
        // Joins the entries in insertion order with the platform path separator and leaves no
        // trailing separator. On Android, dirs [x, y] give "x:y", and an empty set gives an empty
        // string.
        nativeLibraryDirs.forEachIndexed { index, s ->
            path.append(s)
            if (index != size - 1) {
                path.append(File.pathSeparator)
            }
        }
        return path.toString()
    }

    /**
     * Ignores nativeLibraryDirs, persistDir and entryClass, so two properties that differ only in
     * those fields still match.
     */
    fun match(property: PluginProperty): Boolean {
        return id == property.id && version == property.version
                && apkPath == property.apkPath && nativeLibraryDir == property.nativeLibraryDir
                && installDir == property.installDir && dataDir == property.dataDir
    }

    fun optimizedDirectory(): File {
        val optimizedDirectory = dataDir + File.separator + "oat"
        return File(optimizedDirectory).dir()
    }
}
