package com.xiaomi.taiyi.sdk.core.connect

import android.content.Context
import manager.AIManager

/** Makes the process's one AIManager from a context (see AIManager.CONFIG). */
object ConnectorFactory {
    @JvmField
    val INSTANCE: (Any?) -> AIManager = { AIManager((it as Context).applicationContext) }
}
