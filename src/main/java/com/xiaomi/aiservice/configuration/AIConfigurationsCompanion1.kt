/*
 * A function object that builds a new AIConfigManager for the given Context each time it is
 * invoked.
 */
package com.xiaomi.aiservice.configuration

import android.content.Context

object AIConfigurationsCompanion1 : (Context) -> AIConfigManager {
    override fun invoke(context: Context): AIConfigManager {
        return AIConfigManager(context)
    }
}
