package com.xiaomi.taiyi.sdk.core

import com.xiaomi.taiyi.sdk.core.track.TrackSettings

/**
 * Settings of an AIAbility client: whether the ability may run in the calling process, whether
 * calls are tracked and how often, and how many shared memory regions the client's pool may hold.
 */
class AISettings {
    var runInternal: Boolean = false
    var enableTrack: Boolean = true
    var trackSettings: TrackSettings = TrackSettings(1, 1, 2000)
    var memoryPool: Int = 4
}
