package com.xiaomi.aiservice.daemon.base

/**
 * The device events that MonitorRegistry keeps one EventExecutor for.
 */
enum class EventId {
    NETWORK,
    BATTERY,
    TEMPERATURE,
    TEMPERATURE_REALTIME
}
