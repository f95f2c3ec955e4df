/*
 * Holds this SDK's built-in version constants and reads the installed system service's AI SDK
 * version and name from that package's metadata. Callers can compare the two values, or only check
 * whether the service supports the SDK at all.
 */
package com.xiaomi.taiyi.sdk.common

import app.util.FloatingActivityHelper
import android.content.Context

object AIVersion {
    const val META_KEY_AI_SDK_CODE = "ai_sdk_code"
    const val META_KEY_AI_SDK_NAME = "ai_sdk_name"

    /**
     * SDK版本号
     */
    const val SDK_INT: Int = 106

    /**
     * SDK版本名
     */
    const val SDK_NAME: String = "1.0.6-f61112e-260120-SNAPSHOT01"

    /**
     * 系统服务版本名
     */
    @JvmStatic
    fun SERVICE_SDK_NAME(context: Context): String = FloatingActivityHelper.getMetadata(
        context, "com.xiaomi.aiservice", META_KEY_AI_SDK_NAME
    ) ?: ""
    
    /**
     * 系统服务版本号
     */
    @JvmStatic
    fun SERVICE_SDK_INT(context: Context): Int = FloatingActivityHelper.getMetadata(
        context, "com.xiaomi.aiservice", META_KEY_AI_SDK_CODE
    )?.toIntOrNull() ?: VERSION_CODES.INVALID
    
    /**
     * 判断系统服务是否支持AI SDK
     */
    @JvmStatic
    fun isServiceSupport(context: Context): Boolean {
        // A missing or non-numeric metadata value becomes INVALID. For example, "106" gives true,
        // while "abc" or absent metadata gives false; even 0 counts as supported.
        return SERVICE_SDK_INT(context) > VERSION_CODES.INVALID
    }
    
    object VERSION_CODES {
        /**
         * 无效版本号
         */
        const val INVALID: Int = -1

        /**
         * AI SDK基础能力支持
         */
        const val OS_3_1_0 = 1
    }
}
