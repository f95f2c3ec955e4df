/*
 * Builds a fresh AIPluginManager for the given Context whenever invoked.
 */
package com.xiaomi.taiyi.plugin.runtime

import android.content.Context

internal object AIPluginManagerFactory : Function1<Context, AIPluginManager> {
    override fun invoke(p1: Context): AIPluginManager {
        return AIPluginManager(p1)
    }
}
