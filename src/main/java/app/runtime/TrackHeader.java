package app.runtime;

import org.json.JSONObject;

/**
 * The "H" object of an event sent from H5, with the event name it carries under "event".
 */
public final class TrackHeader {
    public final JSONObject json;
    public final String eventName;

    public TrackHeader(JSONObject json) {
        this.json = json;
        this.eventName = json == null ? null : json.optString("event", null);
    }
}
