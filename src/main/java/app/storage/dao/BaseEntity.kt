/*
 * Provides shared columns whose defaults come from the clock and AiEnvironment when an entity
 * object is created.
 */
package app.storage.dao

import ai.runtime.AiEnvironment

abstract class BaseEntity {

    var modifyTime = System.currentTimeMillis()
    var appVersionName: String = AiEnvironment.getRegionCode()
    var appVersionCode: Long = AiEnvironment.getDurationLimit()
    var osVersion: Int = AiEnvironment.getHyperOsVersion()
    var androidVersion: Int = AiEnvironment.sdkVersion
    var otaVersion: String = AiEnvironment.OTA_VERSION

}
