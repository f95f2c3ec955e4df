package com.xiaomi.aiservice.daemon.network

import android.net.NetworkCapabilities

/**
 * Network kinds, named as SystemUtils.getNetworkType names them. transport is the
 * NetworkCapabilities transport that NetworkMonitor requests for the type (-1: none).
 */
enum class NetworkType(val transport: Int) {
    NONE(-1),
    WIFI(NetworkCapabilities.TRANSPORT_WIFI),
    VPN(NetworkCapabilities.TRANSPORT_VPN),
    CELLULAR(NetworkCapabilities.TRANSPORT_CELLULAR),
    ETHERNET(NetworkCapabilities.TRANSPORT_ETHERNET),
    UNKNOWN(-1)
}
