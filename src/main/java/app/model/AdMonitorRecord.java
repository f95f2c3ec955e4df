package app.model;

import android.text.TextUtils;

/**
 * One ad monitor URL of a tracked ad event: a row of the onetrack_ad monitor table, to be
 * requested by the ad monitor uploader.
 */
public final class AdMonitorRecord {
    public int id;
    public String appId;
    public String packageName;
    public String eventName;
    public long timestamp;
    public String url;
    public String otEventId;
    public String monitor;
    public int urlCount;
    public int urlIndex;

    public boolean isValid() {
        return !TextUtils.isEmpty(appId) && !TextUtils.isEmpty(eventName) && !TextUtils.isEmpty(url);
    }
}
