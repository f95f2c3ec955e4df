/*
 * Shared expiry durations in milliseconds (seven days, one hour) and a mutable map keyed by
 * resource string.
 */
package com.xiaomi.aiservice.configuration.base

internal object CustomConfig {
    const val EXPIRED_TIME_FOR_DISABLED_RESOURCES = 7 * 24 * 60 * 60 * 1000L //七天
    const val EXPIRED_TIME_FOR_LOW_VERSION_RESOURCE = 60 * 60 * 1000L //一小时，低版本资源
    val EXPIRED_RESOURCES: MutableMap<String, Float> =
        mutableMapOf()
}
