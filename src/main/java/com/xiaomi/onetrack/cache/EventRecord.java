/*
 * A mutable holder for one event. CacheRunnableManager writes some of its fields to an
 * events-table row and rebuilds them from it.
 */
package com.xiaomi.onetrack.cache;

import app.model.AppInfo;

import java.util.Map;

public final class EventRecord {
    public TrackType methodType;
    public String appId;
    public String eventName;
    public String pluginId;
    public String data;
    public long dataSize;
    public String region;
    public AppInfo config;
    public Map dataMap;
    public long estimatedSize;
    public String dedupKey;
}
