/*
 * Holder class that cannot be instantiated; its private constructor blocks creating instances.
 */
package com.xiaomi.taiyi.plugin.api;

public final class PluginApiConstants {
    private PluginApiConstants() {
    }
}
