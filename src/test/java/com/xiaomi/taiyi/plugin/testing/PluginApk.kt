package com.xiaomi.taiyi.plugin.testing

import android.os.Build
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * Packs a plugin APK as the host reads it: a zip whose AndroidManifest.xml is Android's binary XML
 * (PackageManager.getPackageArchiveInfo parses it; PluginContext builds the plugin's resources
 * from the APK). The JVM can't define classes from classes.dex, so the APK carries no code: the
 * entry class (UpperCasePlugin) is on the test class path, and PluginClassLoader finds it through
 * its parent, the host context's class loader.
 */
object PluginApk {
    const val PACKAGE = "com.xiaomi.taiyi.plugin.testing"
    val ENTRY: String = UpperCasePlugin::class.java.name

    /**
     * Writes <dir>/plugin.apk (dirs made as needed) and returns it. Android 14+ loads no code from a
     * writable APK and the loader makes it read-only first; a root user (as tests may run) writes
     * read-only files too, so for root the load runs as on Android 13.
     */
    fun pack(dir: File): File {
        dir.mkdirs()
        val apk = File(dir, "plugin.apk")
        ZipOutputStream(apk.outputStream()).use { zip ->
            zip.putNextEntry(ZipEntry("AndroidManifest.xml"))
            zip.write(manifest(PACKAGE))
            zip.closeEntry()
        }
        apk.setReadOnly()
        if (apk.canWrite()) ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 33)
        apk.setWritable(true)
        return apk
    }

    /** Packs apk into zip, a plugin as it is shipped before it is unwrapped; returns zip. */
    fun wrap(apk: File, zip: File): File {
        zip.parentFile.mkdirs()
        ZipOutputStream(zip.outputStream()).use { out ->
            out.putNextEntry(ZipEntry(apk.name))
            out.write(apk.readBytes())
            out.closeEntry()
        }
        return zip
    }

    /** <manifest package="..."/> as binary XML: string pool, start and end element chunks. */
    private fun manifest(packageName: String): ByteArray {
        val strings = listOf("manifest", "package", packageName)
        val data = strings.flatMap { s -> listOf(s.length) + s.map { it.code } + 0 }
        val poolData = (data.size * 2 + 3) / 4 * 4
        val poolSize = 28 + 4 * strings.size + poolData
        val size = 8 + poolSize + 56 + 24
        val b = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN)
        b.putShort(0x0003).putShort(8).putInt(size)
        // string pool (UTF-16): header, offsets, strings
        b.putShort(0x0001).putShort(28).putInt(poolSize).putInt(strings.size).putInt(0).putInt(0)
            .putInt(28 + 4 * strings.size).putInt(0)
        var offset = 0
        strings.forEach { b.putInt(offset); offset += (it.length + 2) * 2 }
        data.forEach { b.putShort(it.toShort()) }
        b.position(8 + poolSize)
        // <manifest package="...">: node header, element, one string attribute
        b.putShort(0x0102).putShort(16).putInt(56).putInt(1).putInt(-1)
        b.putInt(-1).putInt(0).putShort(20).putShort(20).putShort(1).putShort(0).putShort(0).putShort(0)
        b.putInt(-1).putInt(1).putInt(2).putShort(8).put(0).put(0x03).putInt(2)
        // </manifest>
        b.putShort(0x0103).putShort(16).putInt(24).putInt(1).putInt(-1).putInt(-1).putInt(0)
        return b.array()
    }
}
