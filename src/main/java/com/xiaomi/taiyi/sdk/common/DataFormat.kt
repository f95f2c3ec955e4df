/*
 * Lists data formats with fixed integer codes. Images start at 1, one-dimensional arrays at 20 and
 * two-dimensional arrays at 26, and fromValue maps a code back to its entry.
 */
package com.xiaomi.taiyi.sdk.common

/**
 * 数据的格式
 */
enum class DataFormat(
    val value: Int
) {
    UNKNOWN(-1),

    IGNORE(0),
    IMAGE_RGBA(1),
    IMAGE_RGB(2),
    IMAGE_BGR(3),
    IMAGE_RGB_565(4),
    IMAGE_HARDWARE(5),
    IMAGE_GRAY(6),
    IMAGE_YUV_NV21(7),
    IMAGE_YUV_NV12(8),
    IMAGE_YUV_420_888(9),
    IMAGE_YUV_444(10),

    ONE_BYTE_ARRAY(20),
    ONE_SHORT_ARRAY(21),
    ONE_INT_ARRAY(22),
    /**
     * Codes do not follow declaration order here, since LONG is 24 and FLOAT is 23, so conversions
     * must use value and not ordinal.
     */
    ONE_LONG_ARRAY(24),
    ONE_FLOAT_ARRAY(23),
    ONE_DOUBLE_ARRAY(25),

    TWO_BYTE_ARRAY(26),
    TWO_SHORT_ARRAY(27),
    TWO_INT_ARRAY(28),
    TWO_LONG_ARRAY(29),
    TWO_FLOAT_ARRAY(30),
    TWO_DOUBLE_ARRAY(31);

    companion object {
        /**
         * 通过含义ID获取DataFormat
         * @param value 含义ID
         * @return 对应的DataFormat，如果未找到则返回UNKNOWN
         */
        @JvmStatic
        fun fromValue(value: Int): DataFormat {
            // Linear search over all entries. An unused code such as 11 returns UNKNOWN, and so
            // does -1.
            return entries.find { it.value == value } ?: UNKNOWN
        }
    }
}
