/*
 * Turns the tracker's own data into event JSON text. Most builders fill a body object and hand it
 * to build, which wraps it with a header from CallerInfo.buildHeader under the keys "H" and "B".
 * The DAU, bug report and page-end builders first merge a caller-supplied common property object
 * into the body through OneTrackUtil.mergeJson. Any JSONException reaches the caller.
 */
package app.event;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import app.context.CallerInfo;
import app.log.OneTrackUtil;
import app.log.TrackConfig;
import app.model.AppInfo;
import app.monitor.MonitorInfo;
import app.runtime.TrackHeader;

/**
 * Builds the tracker's own events as {"H": header, "B": body} JSON text.
 */
public abstract class EventBuilder {
    /**
     * This is the shared wrapper: the event name selects the header the tracker builds, and the
     * body is stored unchanged.
     */
    private static String build(String eventName, JSONObject body, AppInfo appInfo, TrackConfig config) throws JSONException {
        JSONObject event = new JSONObject();
        event.put("H", CallerInfo.buildHeader(eventName, appInfo, "", config));
        event.put("B", body);
        return event.toString();
    }

    public static String buildMonitorEvent(MonitorInfo info, AppInfo appInfo, TrackConfig config) throws JSONException {
        JSONObject body = new JSONObject();
        body.put("date", info.date);
        body.put("stats_app_id", info.appId);
        // app_stats is stage -> (reason -> count): nested maps, which mapToJsonObject leaves out.
        body.put("app_stats", new JSONObject(info.appStats));
        // event_stats is also wrapped through the JSONObject map constructor, in the same way as
        // app_stats.
        body.put("event_stats", new JSONObject(info.eventStats));
        return build("ot_monitor", body, appInfo, config);
    }

    public static String buildProfilerEvent(int date, HashMap eventMap, AppInfo appInfo, TrackConfig config, boolean profilerEnabled) throws JSONException {
        JSONObject body = new JSONObject();
        body.put("date", date);
        // Unlike the monitor event, this body converts its map through
        // OneTrackUtil.mapToJsonObject, passing true through to that helper.
        body.put("exceed_discard", OneTrackUtil.mapToJsonObject(eventMap, true));
        body.put("profiler", profilerEnabled);
        return build("onetrack_monitor", body, appInfo, config);
    }

    public static String buildDauEvent(AppInfo appInfo, JSONObject common, TrackConfig config) throws JSONException {
        // The first_launch_time preference is merged with the common properties before wrapping.
        JSONObject body = OneTrackUtil.mergeJson(new JSONObject().put("first_launch_time", OneTrackUtil.getPrefLong("first_launch_time")), common);
        return build("onetrack_dau", body, appInfo, config);
    }

    public static String buildBugReportEvent(String category, String errorType, String message, String stackTrace, String threadName, String extraInfo, long timestamp, AppInfo appInfo, JSONObject commonProperty, TrackConfig config) throws JSONException {
        JSONObject body = new JSONObject();
        // put returns the same object, so the chain fills all seven fields of one body.
        // JSONObject.put removes a key whose value is null, so a null message, stack trace or
        // thread name is left out of the body.
        body.put("category", category).put("error_type", errorType).put("message", message).put("stack_trace", stackTrace)
                .put("thread", threadName).put("extra", extraInfo).put("crash_time", timestamp);
        return build("onetrack_bug_report", OneTrackUtil.mergeJson(body, commonProperty), appInfo, config);
    }

    public static String buildPageEndEvent(String page, long duration, AppInfo appInfo, JSONObject common, TrackConfig config) throws JSONException {
        // The page name and duration are merged with the common properties before the result is
        // wrapped as onetrack_pa.
        JSONObject body = new JSONObject().put("page", page).put("duration", duration);
        return build("onetrack_pa", OneTrackUtil.mergeJson(body, common), appInfo, config);
    }

    /** An H5 event: its own header fields are kept over the tracker's, and the ext body is added. */
    public static String buildEvent(TrackHeader header, JSONObject body, AppInfo appInfo, JSONObject extBody, TrackConfig config) throws JSONException {
        // The wrapper is built here instead of through build, because the header starts from the
        // caller's TrackHeader JSON and uses that header's own event name.
        JSONObject event = new JSONObject();
        event.put("H", OneTrackUtil.mergeJson(header.json, CallerInfo.buildHeader(header.eventName, appInfo, "", config)));
        event.put("B", OneTrackUtil.mergeJson(body, extBody));
        return event.toString();
    }
}
