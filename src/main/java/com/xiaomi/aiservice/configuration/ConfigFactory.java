/*
 * Lazy factory for config caches, picked by type. Type 0 builds a RemoteResourceCache from the
 * owner's context. Type 1 builds a LocalResourceCache, and any other type an AIConfigCache; both
 * get the context plus the SystemPartition from lazySettings, so invoke forces that Lazy if it has
 * not run yet.
 */
package com.xiaomi.aiservice.configuration;

import app.cache.AIConfigCache;
import app.cache.LocalResourceCache;
import app.cache.RemoteResourceCache;
import app.cache.SystemPartition;

import kotlin.jvm.functions.Function0;

public final class ConfigFactory implements Function0 {
    public final int type;
    public final AIConfigManager owner;

    public ConfigFactory(AIConfigManager configManager, int type) {
        this.type = type;
        this.owner = configManager;
    }

    @Override
    public final Object invoke() {
        switch (this.type) {
            case 0:
                return new RemoteResourceCache(this.owner.context);
            case 1:
                AIConfigManager configManager = this.owner;
                return new LocalResourceCache(configManager.context, (SystemPartition) configManager.lazySettings.getValue());
            default:
                AIConfigManager configManager2 = this.owner;
                return new AIConfigCache(configManager2.context, (SystemPartition) configManager2.lazySettings.getValue());
        }
    }
}
