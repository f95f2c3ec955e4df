/*
 * Runs tracking work, with the mode fixed by which constructor built the task. Mode 0 turns a data
 * map into a JSON event with an "H" header and a "B" body merged with common info, then passes it
 * to tracker.track. Mode 1 parses a JSON array of H5 events and forwards each well-formed element
 * after rebuilding it through EventBuilder. Both modes first ask BaseOneTrack.shouldSkipTrack.
 * buildRecord describes the same task as an EventRecord, reading the shared fields differently per
 * mode.
 */
package app.runtime;

import androidx.databinding.f_2;

import com.xiaomi.onetrack.cache.EventRecord;
import com.xiaomi.onetrack.cache.EventRunnable;
import com.xiaomi.onetrack.cache.TrackType;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.ai.format.TextHelper;
import app.context.CallerInfo;
import app.event.EventBuilder;
import app.log.OneTrackUtil;
import app.log.TrackConfig;
import app.model.AppInfo;

/**
 * Queued tracking work in one of two modes chosen by the constructor. buildRecord() builds the record
 * describing the task and run() does the work.
 */
public final class TrackTask extends EventRunnable {
    // 0: event with a data map, 1: JSON array of events coming from H5
    public final int mode;
    public final BaseOneTrackImp tracker;
    public final String eventName;
    /**
     * Holds a Map in mode 0 and a String in mode 1; the casts in buildRecord and run are valid
     * only because mode always matches the constructor that set payload.
     */
    public final Object payload;
    public final long timestamp;

    public TrackTask(BaseOneTrackImp tracker, String eventName, Map<String, Object> dataMap) {
        this.mode = 0;
        this.tracker = tracker;
        this.eventName = eventName;
        this.payload = dataMap;
        // Read when the task is created, not when it runs, so queue delay does not shift the
        // recorded value.
        this.timestamp = BaseOneTrack.timestampSource.get();
    }

    /**
     * Here eventName holds the raw JSON array text, dataSize is kept in timestamp, and extraInfo
     * later fills the record's dedupKey.
     */
    public TrackTask(BaseOneTrackImp tracker, String eventName, long dataSize, String extraInfo) {
        this.mode = 1;
        this.tracker = tracker;
        this.eventName = eventName;
        this.timestamp = dataSize;
        this.payload = extraInfo;
    }

    @Override
    public final EventRecord buildRecord() {
        // The constructors set only 0 or 1, so default handles the H5 array mode.
        switch (mode) {
            case 0: {
                EventRecord rec = new EventRecord();
                rec.methodType = TrackType.TRACK;
                rec.config = tracker.appInfo;
                rec.eventName = eventName;
                rec.dataMap = (Map<String, Object>) payload;
                rec.dataSize = timestamp;
                // The key is the hash of appId and eventName joined as one string: appId "a" with
                // event "b" gives "ab".hashCode() = 97*31+98 = 3105, stored as "3105". Because the
                // two are joined with no separator, "a"+"bc" and "ab"+"c" give the same key.
                rec.dedupKey = String.valueOf((tracker.appInfo.appId + eventName).hashCode());
                return rec;
            }
            default: {
                EventRecord rec = new EventRecord();
                rec.methodType = TrackType.TRACK_EVENT_FROM_H5;
                rec.config = tracker.appInfo;
                rec.eventName = "trackEventFromH5";
                // The raw JSON array text is carried as the record's data under a fixed event
                // name, not parsed here.
                rec.data = eventName;
                rec.dataSize = timestamp;
                // Uses extraInfo exactly as given, including null.
                rec.dedupKey = (String) payload;
                return rec;
            }
        }
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                Map<String, Object> dataMap = (Map<String, Object>) payload;
                String eventName = this.eventName;
                BaseOneTrackImp tracker = this.tracker;
                try {
                    f_2.g(1, tracker.appInfo.appId, eventName, "tr", "");
                    // A skipped event stops here after reporting status "ch"/"r1", and nothing is
                    // tracked.
                    if (BaseOneTrack.shouldSkipTrack(tracker, eventName)) {
                        f_2.g(1, tracker.appInfo.appId, eventName, "ch", "r1");
                        BaseOneTrack.trackStatus(tracker.getIssueReporter(), tracker.appInfo, tracker.trackConfig, this.eventName, "ch", "r1");
                        return;
                    }
                    JSONObject bodyJson = OneTrackUtil.mapToJsonObject((Map) dataMap, true);
                    // A JSON whose length differs from the map's size means the converted body
                    // does not hold the same entries as the map. The event is still sent; only
                    // status "r2" is reported. This check is skipped when the map is null.
                    if (dataMap != null && dataMap.size() != bodyJson.length()) {
                        f_2.g(1, tracker.appInfo.appId, eventName, "ch", "r2");
                        BaseOneTrack.trackStatus(tracker.getIssueReporter(), tracker.appInfo, tracker.trackConfig, this.eventName, "ch", "r2");
                    }
                    JSONObject extBodyJson = BaseOneTrack.buildCommonInfo(tracker);
                    AppInfo appInfo = tracker.appInfo;
                    TrackConfig config = tracker.trackConfig;
                    JSONObject eventJson = new JSONObject();
                    // The header is built with an empty string as its third argument.
                    eventJson.put("H", CallerInfo.buildHeader(eventName, appInfo, "", config));
                    eventJson.put("B", OneTrackUtil.mergeJson(bodyJson, extBodyJson));
                    tracker.track(eventName, eventJson.toString());
                } catch (Exception e) {
                    TextHelper.logExceptionMessage(e, new StringBuilder("track map error: "), "BaseOneTrackImp");
                    // Only JSON failures are reported with status "bu"; any other exception is
                    // logged and the event is lost.
                    if (e instanceof JSONException) {
                        f_2.g(1, tracker.appInfo.appId, eventName, "bu", "");
                        BaseOneTrack.trackStatus(tracker.getIssueReporter(), tracker.appInfo, tracker.trackConfig, this.eventName, "bu", "");
                    }
                }
                return;
            }
            default: {
                BaseOneTrackImp tracker = this.tracker;
                try {
                    // If the whole text fails to parse, the catch below logs it and no element is
                    // tracked. A bad element only skips itself, and the loop goes on.
                    JSONArray eventJsonArray = new JSONArray(this.eventName);
                    for (int i = 0; i < eventJsonArray.length(); i++) {
                        JSONObject eventJson = eventJsonArray.optJSONObject(i);
                        if (eventJson == null || !eventJson.has("H") || !eventJson.has("B")) {
                            OneTrackUtil.logDebug("BaseOneTrackImp", "h5 json is empty or has no \"H\" or \"B\" ");
                        } else {
                            JSONObject headerJson = eventJson.optJSONObject("H");
                            TrackHeader trackHeader = new TrackHeader(headerJson);
                            // Filtering uses the event name taken from each element's header.
                            // Skipped elements are dropped without a status report, unlike mode 0.
                            if (!BaseOneTrack.shouldSkipTrack(tracker, trackHeader.eventName)) {
                                JSONObject bodyJson = eventJson.optJSONObject("B");
                                JSONObject extBodyJson = BaseOneTrack.buildCommonInfo(tracker);
                                // The stored body is rebuilt with the current app info, config and
                                // common info, not forwarded as the page sent it.
                                String mergedJson = EventBuilder.buildEvent(trackHeader, bodyJson, tracker.appInfo, extBodyJson, tracker.trackConfig);
                                tracker.track(trackHeader.eventName, mergedJson);
                            }
                        }
                    }
                } catch (Exception e) {
                    TextHelper.logExceptionMessage(e, new StringBuilder("trackEventFromH5 error: "), "BaseOneTrackImp");
                }
                return;
            }
        }
    }
}
