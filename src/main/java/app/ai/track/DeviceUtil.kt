/*
 * Reports device memory, storage and board temperature by reading /proc/meminfo, a thermal sysfs
 * node and StatFs on the data directory. The RAM tier and the storage level sort raw sizes into
 * fixed buckets. Failures are logged through TextHelper and turned into fallback values (-1, -273,
 * 0 or an empty map) rather than thrown.
 */
package app.ai.track

import android.os.Debug
import android.os.Environment
import android.os.StatFs
import app.ai.format.TextHelper
import java.io.BufferedReader
import java.io.File
import java.io.FileReader
import java.io.IOException
import java.util.Scanner

object DeviceUtil {
    val dataPath = lazy { Environment.getDataDirectory().absolutePath }
    val boardPathLazy = lazy { Environment.getExternalStorageDirectory().absolutePath }
    /**
     * Computed eagerly when the object loads, and it reads dataPath, so it must stay declared
     * after dataPath, whose initializer runs first.
     */
    @JvmField
    var totalStorageLevel = getTotalStorageLevel()

    /** Performance tier from the total RAM: 1 up to 4 GiB, 2 up to 8 GiB, 3 above. */
    val deviceLevel = lazy {
        // MemTotal is in kB, so 4 GiB is 4,194,304: a 6 GiB device (6,291,456) gives tier 2, and a
        // missing entry reads as 0 and gives tier 1.
        val totalKb = (readMemInfo().getOrDefault("MemTotal", 0) as Number).toLong()
        when {
            totalKb <= 4L * 1024 * 1024 -> 1
            totalKb <= 8L * 1024 * 1024 -> 2
            else -> 3
        }
    }



    /**
     * 获取总的PSS内存
     */
    fun getTotalPss(): Int {
        val info = Debug.MemoryInfo()
        Debug.getMemoryInfo(info)
        return info.totalPss
    }

    /**
     * 获取可用存储大小。
     * @return -1 为发生异常
     */
    @JvmStatic
    fun getAvailableStorage(): Long {
        return try {
            val stat = StatFs(dataPath.value)
            stat.availableBytes
        } catch (e: Throwable) {
            TextHelper.logSdkError("getAvailStorage error! ", e.message, "DeviceUtil")
            -1L
        }

    }

    /**
     * 得到对应的存储级别
     */
    fun getTotalStorageLevel(): Int {
        val totalStorage = try {
            val stat = StatFs(dataPath.value)
            stat.totalBytes
        } catch (e: Throwable) {
            TextHelper.logSdkError("getTotalStorage error! ", e.message, "DeviceUtil")
            -1L
        }

        // A failed read gives -1, and -1 / 1073741824 is 0 in integer division, so it lands in
        // level 0; 100 GiB maps to 128.
        val gb = totalStorage / (1024 * 1024 * 1024)
        return when (gb) {
            in -1..0 -> 0
            in 1..16 -> 16
            in 17..32 -> 32
            in 33..64 -> 64
            in 65..128 -> 128
            in 129..256 -> 256
            in 257..512 -> 512
            in 513..1024 -> 1024
            in 1025..2048 -> 2048
            else -> 4096
        }
    }

    /**
     * 获取板子的温度, 单位摄氏度
     */
    fun getBoardTemperature(): Float {
        return try {
            val scanner = Scanner(File("/sys/class/thermal/thermal_message/board_sensor_temp"))
            scanner.use {
                // The value is treated as millidegrees, so 35500 reads as 35.5.
                scanner.nextLine().toInt() / 1000.0f
            }
        } catch (e: Throwable) {
            TextHelper.logSdkError("getBoardTemperature error. ", e.message, "DeviceUtil")
            -273.0F // 默认值
        }
    }

    fun getMemAvailable(): Int {
        return (readMemInfo().getOrDefault("MemAvailable", 0) as Number).toInt()
    }

    @JvmStatic
    fun readMemInfo(): HashMap<String, Any> {
        val memInfo = HashMap<String, Any>()


        try {
            BufferedReader(FileReader("/proc/meminfo")).use { buffer ->
                buffer.forEachLine {
                    // Lines without exactly one colon are skipped; from "MemTotal:  7999999 kB"
                    // the first token after the colon is stored, and a non-numeric token becomes
                    // 0.
                    val split = it.split(":")
                    if (split.size == 2) {
                        val key = split[0].trim()
                        val value = split[1].trim().split(" ")[0].trim()
                        val valueInt = value.toIntOrNull() ?: 0
                        memInfo.put(key, valueInt)
                    }

                }
            }
        } catch (error: IOException) {
            // Only IOException is caught; entries parsed before the failure stay in the returned
            // map.
            TextHelper.logSdkError("readMemInfo IOException. ", error.message, "DeviceUtil")
        }

        return memInfo
    }

}
