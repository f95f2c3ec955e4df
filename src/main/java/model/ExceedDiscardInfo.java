package model;

import org.json.JSONObject;

/** Events of one app dropped on one day because the queue exceeded its memory limit. */
public final class ExceedDiscardInfo {
    public final String appId;
    public final String eventName;
    public final long discardCount;
    public final long timestamp;

    public ExceedDiscardInfo(String appId, String eventName, long discardCount, long timestamp) {
        this.appId = appId;
        this.eventName = eventName;
        this.discardCount = discardCount;
        this.timestamp = timestamp;
    }

    /** The record as JSON text: app_id, event_name, discard_count, timestamp. */
    @Override
    public String toString() {
        try {
            return new JSONObject().put("app_id", appId).put("event_name", eventName)
                    .put("discard_count", discardCount).put("timestamp", timestamp).toString();
        } catch (Exception e) {
            return "{}";
        }
    }
}
