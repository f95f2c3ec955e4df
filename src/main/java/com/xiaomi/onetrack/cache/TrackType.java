/*
 * Kinds of track task. fromName accepts only an exact constant name and throws
 * IllegalArgumentException otherwise. copyValues returns a new array on each call.
 */
package com.xiaomi.onetrack.cache;

/**
 * 追踪任务类型
 */
public enum TrackType {
    TRACK,
    TRACK_PLUGIN_EVENT,
    TRACK_EVENT_FROM_H5,
    TRACK_EVENT_FOR_PREVENT_OOM,
    SAVE_PAGE_END_DATA,
    TRACK_PAGE_START_AUTO,
    TRACK_PAGE_END_AUTO;

    public static TrackType fromName(String name) {
        return Enum.valueOf(TrackType.class, name);
    }

    /**
     * 实例化枚举本身的复制
     *
     * @return 所有枚举值的副本
     */
    public static TrackType[] copyValues() {
        return values().clone();
    }
}
