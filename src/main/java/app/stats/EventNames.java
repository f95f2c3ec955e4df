/*
 * Holds the known event names in a mutable set, so they are checked by membership and more names
 * can be added at runtime.
 */
package app.stats;

import java.util.Set;

import kotlin.collections.SetsKt;

public abstract class EventNames {
    public static final Set<String> eventNames = SetsKt.mutableSetOf(new String[]{"app_launch", "boot_launch", "network_available", "schedule_update_retry", "schedule_update", "schedule_download_retry", "schedule_download", "privacy_agreed", "test"});
}
