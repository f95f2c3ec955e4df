package com.xiaomi.taiyi.sdk.core

import android.content.Context
import app.ai.remote.TrackManager

/** Makes the process's one TrackManager from a context (see TrackManager.config). */
object ContextFactory {
    @JvmField
    val FACTORY: (Any?) -> TrackManager = { TrackManager((it as Context).applicationContext) }
}
