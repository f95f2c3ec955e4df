package com.xiaomi.aiservice.configuration.base

/** Where a resource lives: the app's own sandbox, the shared dir, or the system partition. */
enum class ResScheme {
    SANDBOX,
    SHARED,
    SYSTEM
}
