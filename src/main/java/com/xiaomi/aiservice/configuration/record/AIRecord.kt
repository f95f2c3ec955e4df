/*
 * Snapshots environment values when an instance is constructed and compares records by those
 * values, so a change in any of them shows up as inequality.
 */
package com.xiaomi.aiservice.configuration.record

import ai.runtime.AiEnvironment

/**
 * 应用、SDK、系统版本及地区信息的记录
 */
open class AIRecord {
    var appVersionName: String = AiEnvironment.getRegionCode()
    var appVersionCode: Long = AiEnvironment.getDurationLimit()
    var sdkCode: Int = 106

    var sdkName: String = "1.0.6-f61112e-260120-SNAPSHOT01"

    var hyperOS: Int = AiEnvironment.getHyperOsVersion()
    var androidOS: Int = AiEnvironment.getSdkVersion()
    var otaVersion: String = AiEnvironment.OTA_VERSION
    var region: String = AiEnvironment.getRegion()
    /**
     * modifyTime is when the snapshot was made; it is left out of equals and hashCode, so two
     * records taken at different times still match if all other fields do.
     */
    var modifyTime: Long = System.currentTimeMillis()

    companion object {
        // Built on first access and then kept for the rest of the process, so it reflects the
        // environment at that moment.
        val INSTANCE: AIRecord by lazy { AIRecord() }
    }

    override fun equals(other: Any?): Boolean {
        if (other == null) return false
        if (other !is AIRecord) return false
        return appVersionName == other.appVersionName
                && appVersionCode == other.appVersionCode
                && sdkCode == other.sdkCode
                && sdkName == other.sdkName
                && hyperOS == other.hyperOS
                && androidOS == other.androidOS
                && otaVersion == other.otaVersion
                && region == other.region
    }

    override fun hashCode(): Int {
        // Uses exactly the fields that equals compares, so equal records always have equal hash
        // codes.
        var result = appVersionCode.hashCode()
        result = 31 * result + sdkCode.hashCode()
        result = 31 * result + hyperOS.hashCode()
        result = 31 * result + androidOS.hashCode()
        result = 31 * result + appVersionName.hashCode()
        result = 31 * result + sdkName.hashCode()
        result = 31 * result + otaVersion.hashCode()
        result = 31 * result + region.hashCode()
        return result
    }

    override fun toString(): String {
        return "Record($appVersionName, $appVersionCode, $sdkCode, $sdkName, $hyperOS, $androidOS, $otaVersion, $region, $modifyTime)"
    }
}
