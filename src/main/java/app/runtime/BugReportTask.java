/*
 * Holds the details of one reported error and, when run, sends them as an "onetrack_bug_report"
 * event through the tracker of the given BaseOneTrackImp. The run merges the caller's params with
 * a JSON string stored under a key hashed from the app info, builds the event with EventBuilder
 * and tracks it. Failures are logged, and a JSONException also sends a status record with code
 * "bu".
 */
package app.runtime;

import android.text.TextUtils;

import app.ai.format.TextHelper;
import app.event.EventBuilder;
import app.log.OneTrackUtil;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every field is final and assigned once in the constructor, so run reads the same values each
 * time it executes.
 */
public final class BugReportTask implements Runnable {
    public final BaseOneTrackImp oneTrack;
    public final String message;
    public final HashMap params;
    public final String category;
    public final String errorType;
    public final String stackTrace;
    public final String threadName;
    public final String extraInfo;
    public final long timestamp;

    public BugReportTask(BaseOneTrackImp oneTrack, String message, HashMap params, String category, String errorType, String stackTrace, String threadName, String extraInfo, long timestamp) {
        this.oneTrack = oneTrack;
        this.message = message;
        this.params = params;
        this.category = category;
        this.errorType = errorType;
        this.stackTrace = stackTrace;
        this.threadName = threadName;
        this.extraInfo = extraInfo;
        this.timestamp = timestamp;
    }

    @Override
    public final void run() {
        BaseOneTrackImp oneTrack = this.oneTrack;
        try {
            androidx.databinding.f_2.g(1, oneTrack.appInfo.appId, "onetrack_bug_report", "tr", "");
            // Stays null if merging fails, so the event is still tracked, only without common
            // properties.
            JSONObject commonProperty = null;
            try {
                JSONObject paramsJson = OneTrackUtil.mapToJsonObject(this.params, false);
                String stored = OneTrackUtil.getPrefString(OneTrackUtil.buildHashedKey(oneTrack.appInfo));
                // An empty or missing stored string passes null instead of being parsed, leaving
                // just the params in the merge.
                commonProperty = OneTrackUtil.mergeJson(paramsJson, !TextUtils.isEmpty(stored) ? new JSONObject(stored) : null);
            } catch (Exception e) {
                TextHelper.logExceptionMessage(e, new StringBuilder("getCommonPropertyForException failed, e: "), "BaseOneTrackImp");
            }
            oneTrack.getTracker().track("onetrack_bug_report", EventBuilder.buildBugReportEvent(this.category, this.errorType, this.message, this.stackTrace, this.threadName, this.extraInfo, this.timestamp, oneTrack.appInfo, commonProperty, oneTrack.trackConfig));
        } catch (Exception e) {
            TextHelper.logExceptionMessage(e, new StringBuilder("trackException error: "), "BaseOneTrackImp");
            // JSON failures are reported as a separate "bu" event
            if (e instanceof JSONException) {
                androidx.databinding.f_2.g(1, oneTrack.appInfo.appId, "onetrack_bug_report", "bu", "");
                // Parse errors in the merge are caught above, so a JSONException here comes from
                // the tracking step or the call before it.
                BaseOneTrackImp.trackStatus(oneTrack.getTracker(), oneTrack.appInfo, oneTrack.trackConfig, "onetrack_bug_report", "bu", "");
            }
        }
    }
}
