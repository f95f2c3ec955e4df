package app.storage.dao

import app.util.DeviceUtil

/**
 * Defaults are read at construction; loaded rows overwrite them with stored values.
 */
abstract class BaseEntity {

    var modifyTime = System.currentTimeMillis()
    var appVersionName: String = DeviceUtil.regionCode
    var appVersionCode: Long = DeviceUtil.durationLimit
    var osVersion: Int = DeviceUtil.osVersionLazy.value.toInt()
    var androidVersion: Int = DeviceUtil.sdkVersion
    var otaVersion: String = DeviceUtil.OTA_VERSION

}
