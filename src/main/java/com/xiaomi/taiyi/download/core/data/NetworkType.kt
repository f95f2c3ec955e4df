package com.xiaomi.taiyi.download.core.data

/** Networks a download may use; the system downloads provider takes them as bits (WIFI 2, MOBILE 1). */
enum class NetworkType {
    WIFI,
    MOBILE
}
