package app.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import app.context.CallerInfo;

/**
 * A tracked event that carries an ad monitor block ("ot_ad_monitor" in its header: the monitor
 * type, the event id and the URLs to request). applyHeader turns the block into one record per URL.
 */
public final class AdEvent extends CallerInfo {
    public Object monitorInfo;
    public ArrayList<AdMonitorRecord> events;

    public void applyHeader(JSONObject header) {
        JSONObject block = header == null ? null : header.optJSONObject("ot_ad_monitor");
        if (block == null) {
            return;
        }
        monitorInfo = block;
        JSONArray urls = block.optJSONArray("urls");
        int count = urls == null ? 0 : urls.length();
        events = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            AdMonitorRecord event = new AdMonitorRecord();
            event.appId = appId;
            event.packageName = source;
            event.eventName = eventName;
            event.timestamp = timestamp;
            event.url = urls.optString(i);
            event.otEventId = block.optString("ot_event_id");
            event.monitor = block.optString("monitor");
            event.urlCount = count;
            event.urlIndex = i;
            events.add(event);
        }
    }
}
