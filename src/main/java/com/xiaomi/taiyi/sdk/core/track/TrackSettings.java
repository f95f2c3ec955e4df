package com.xiaomi.taiyi.sdk.core.track;

import com.xiaomi.taiyi.sdk.transfer.data.AIHeaders;

/**
 * How calls are tracked: type 0 reports every call; any other type reports one record per num
 * calls or per period minutes, whichever comes first.
 */
public final class TrackSettings {
    private final int type;
    private final int period;
    private final int num;

    public TrackSettings(int type, int period, int num) {
        this.type = type;
        this.period = period;
        this.num = num;
    }

    /** The settings that a client sent in its headers (track_type, track_period, track_num). */
    public TrackSettings(AIHeaders headers) {
        this(headers.getInt("track_type", 1), headers.getInt("track_period", 1), headers.getInt("track_num", 2000));
    }

    public int getType() {
        return type;
    }

    public int getPeriod() {
        return period;
    }

    public int getNum() {
        return num;
    }

    @Override
    public String toString() {
        return "TrackSettings(" + type + ", " + period + ", " + num + ")";
    }
}
