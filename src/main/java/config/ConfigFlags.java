package config;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/** Region of this device as the tracker's config sees it, and the per-app config switches. */
public final class ConfigFlags {
    public static volatile String region;
    public static final AtomicBoolean flag = new AtomicBoolean(false);
    /** App id to "config disabled". */
    public static final ConcurrentHashMap<String, Boolean> configEnabledMap = new ConcurrentHashMap<>();
}
