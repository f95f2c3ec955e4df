/*
 * Queued tracking work. Each TrackEventTask can describe itself as an EventRecord, holding the
 * method type, app config, data and a dedup key, and also performs the tracking when run. Kind 0
 * sends a header-and-body JSON event through the owner's own track method, kind 1 forwards a ready
 * string to the tracker, and kind 2 sends an onetrack_pa page-end event. JSON failures in kinds 0
 * and 2 are logged and reported as a bu status event.
 */
package app.runtime;

import androidx.databinding.f_2;

import app.context.CallerInfo;
import app.ai.format.TextHelper;
import app.log.OneTrackUtil;
import app.log.TrackConfig;
import app.model.AppInfo;

import app.event.EventBuilder;

import com.xiaomi.onetrack.cache.EventRecord;
import com.xiaomi.onetrack.cache.EventRunnable;
import com.xiaomi.onetrack.cache.TrackType;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One task type for three jobs, chosen by constructor. Kind 0 tracks a data map, kind 1 tracks a
 * prepared string, kind 2 handles page end. buildRecord() builds an EventRecord from the fields, and run()
 * performs the job.
 */
public final class TrackEventTask extends EventRunnable {
    /**
     * buildRecord() and run() treat any value other than 0 and 1 as page end.
     */
    public final int kind;
    public final BaseOneTrackImp tracker;
    /**
     * Meaning depends on kind: the plugin id for kind 0, the event name for kind 1, and the
     * activity name for kind 2.
     */
    public final String eventName;
    /**
     * Holds the event key for kind 0, the data string for kind 1, and the package name for kind 2.
     */
    public final String category;
    /**
     * Holds the eventSequence value for kind 0, the caller's time for kind 1, and the end time for
     * kind 2; buildRecord() copies it into dataSize for kinds 0 and 1.
     */
    public final long timestamp;
    /**
     * Holds the data map for kind 0, the package name for kind 1, and the page snapshot for kind
     * 2.
     */
    public final Object payload;

    public TrackEventTask(BaseOneTrackImp tracker, String eventName, String category, long timestamp, String pkgName) {
        this.kind = 1;
        this.tracker = tracker;
        this.eventName = eventName;
        this.category = category;
        this.timestamp = timestamp;
        this.payload = pkgName;
    }

    // track
    public TrackEventTask(BaseOneTrackImp tracker, String eventType, String eventKey, Map eventData) {
        this.kind = 0;
        this.tracker = tracker;
        this.eventName = eventType;
        this.category = eventKey;
        this.payload = eventData;
        // Read once here, so the task keeps the sequence value current at construction, not at run
        // time.
        this.timestamp = BaseOneTrackImp.eventSequence.get();
    }

    // savePageEndData
    public TrackEventTask(BaseOneTrackImp tracker, HashMap snapshot, String activityName, String packageName, long endTime) {
        this.kind = 2;
        this.tracker = tracker;
        this.payload = snapshot;
        this.eventName = activityName;
        this.category = packageName;
        this.timestamp = endTime;
    }

    @Override
    public final EventRecord buildRecord() {
        switch (this.kind) {
            case 0: {
                EventRecord rec = new EventRecord();
                rec.methodType = TrackType.TRACK_PLUGIN_EVENT;
                BaseOneTrackImp tr = this.tracker;
                rec.config = tr.appInfo;
                rec.pluginId = this.eventName;
                rec.eventName = this.category;
                rec.dataMap = (Map) this.payload;
                rec.dataSize = this.timestamp;

                String appId = tr.appInfo.appId;
                String category = this.category;
                // The dedup key is the decimal hashCode of appId joined to the event key. For
                // appId "a" and key "b", "ab".hashCode() = 97*31+98 = 3105, giving "3105". Pairs
                // with the same concatenation share a key.
                rec.dedupKey = String.valueOf((appId + category).hashCode());
                return rec;
            }
            case 1: {
                EventRecord rec = new EventRecord();
                rec.methodType = TrackType.TRACK_EVENT_FOR_PREVENT_OOM;
                BaseOneTrackImp tr = this.tracker;
                rec.config = tr.appInfo;
                rec.eventName = this.eventName;
                rec.data = this.category;
                rec.dataSize = this.timestamp;
                // Kind 1 dedups by the package name given to the constructor.
                rec.dedupKey = (String) this.payload;
                return rec;
            }
            default: {
                EventRecord rec = new EventRecord();
                rec.methodType = TrackType.SAVE_PAGE_END_DATA;
                BaseOneTrackImp tr = this.tracker;
                rec.config = tr.appInfo;
                rec.eventName = "savePageEndData";
                rec.dataMap = (HashMap) this.payload;
                // Page-end records use a fixed dataSize of 1024 and the activity name as dedup
                // key; category and timestamp are not used here.
                rec.dataSize = 1024;

                rec.dedupKey = this.eventName;
                return rec;
            }
        }
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                Map data = (Map) this.payload;
                String type = this.category;
                BaseOneTrackImp ownTracker = this.tracker;
                
                try {
                    f_2.g(1, ownTracker.appInfo.appId, type, "tr", "");
                    // A skipped event is reported with status ch and r1 and is not tracked.
                    if (BaseOneTrackImp.shouldSkipTrack(ownTracker, type)) {
                        f_2.g(1, ownTracker.appInfo.appId, type, "ch", "r1");
                        BaseOneTrackImp.trackStatus(ownTracker.getTracker(), ownTracker.appInfo, ownTracker.trackConfig, this.category, "ch", "r1");
                    } else {
                        JSONObject fromMap = OneTrackUtil.mapToJsonObject(data, true);
                        // If the converted JSON holds a different number of keys than the map,
                        // status ch and r2 is reported, but the event is still sent.
                        if (data != null && data.size() != fromMap.length()) {
                            f_2.g(1, ownTracker.appInfo.appId, type, "ch", "r2");
                            BaseOneTrackImp.trackStatus(ownTracker.getTracker(), ownTracker.appInfo, ownTracker.trackConfig, this.category, "ch", "r2");
                        }
                        JSONObject commonInfo = BaseOneTrackImp.buildCommonInfo(ownTracker);
                        String trackCategory = this.eventName;
                        AppInfo config = ownTracker.appInfo;
                        TrackConfig trkConfig = ownTracker.trackConfig;
                        
                        // H carries the header built from the event key, app config, plugin id and
                        // trackConfig; B is the converted data merged with the common info.
                        JSONObject payload = new JSONObject();
                        payload.put("H", CallerInfo.buildHeader(type, config, trackCategory, trkConfig));
                        payload.put("B", OneTrackUtil.mergeJson(fromMap, commonInfo));
                        
                        // Unlike the other kinds, this goes through the owner's own track method
                        // rather than getTracker().
                        ownTracker.track(type, payload.toString());
                    }
                } catch (Exception ex) {
                    TextHelper.logExceptionMessage(ex, new StringBuilder("track json error:"), "BaseOneTrackImp");
                    if (ex instanceof JSONException) {
                        f_2.g(1, ownTracker.appInfo.appId, type, "bu", "");
                        BaseOneTrackImp.trackStatus(ownTracker.getTracker(), ownTracker.appInfo, ownTracker.trackConfig, this.category, "bu", "");
                    }
                }
                break;
            }
            case 1: {
                // Kind 1 does no checks: the stored data string is passed on as is.
                this.tracker.getTracker().track(this.eventName, this.category);
                break;
            }
            default: {
                BaseOneTrackImp ownTracker = this.tracker;
                try {
                    ownTracker.getClass();
                    AppInfo metadata = ownTracker.appInfo;
                    
                    // With activity auto-tracking off, the page-end event is dropped and the drop
                    // is only logged.
                    if (!metadata.autoTrackActivityAction) {
                        OneTrackUtil.logDebug("BaseOneTrackImp", "config.autoTrackActivityAction is false, ignore onetrack_pa pause event");
                        return;
                    }
                    
                    f_2.g(1, metadata.appId, "onetrack_pa", "tr", "");
                    JSONObject commonInfo = BaseOneTrackImp.buildCommonInfo(ownTracker);
                    
                    String activity = this.eventName;
                    // The stored end time is what is passed as the duration argument of
                    // buildPageEndEvent.
                    long duration = this.timestamp;
                    String resultPayload = EventBuilder.buildPageEndEvent(activity, duration, ownTracker.appInfo, commonInfo, ownTracker.trackConfig);
                    
                    ownTracker.getTracker().track("onetrack_pa", resultPayload);
                } catch (Exception ex) {
                    TextHelper.logExceptionMessage(ex, new StringBuilder("savePageEndData error:"), "BaseOneTrackImp");
                    // Only JSON failures produce the bu status report for onetrack_pa.
                    if (ex instanceof JSONException) {
                        f_2.g(1, ownTracker.appInfo.appId, "onetrack_pa", "bu", "");
                        BaseOneTrackImp.trackStatus(ownTracker.getTracker(), ownTracker.appInfo, ownTracker.trackConfig, "onetrack_pa", "bu", "");
                    }
                }
                break;
            }
        }
    }
}
