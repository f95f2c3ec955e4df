package app.config;

import org.json.JSONObject;

/** One app config to write into the events_cloud table (TaskRunnable 5). */
public final class ConfigRecord {
    public String appId;
    public long timestamp;
    public JSONObject cloudData;
    public String dataHash;

    @Override
    public String toString() {
        return "ConfigRecord{appId=" + appId + ", timestamp=" + timestamp + ", dataHash=" + dataHash + "}";
    }
}
