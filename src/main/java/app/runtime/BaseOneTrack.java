package app.runtime;

import android.content.Context;

import java.util.function.Supplier;

import org.json.JSONObject;

import app.log.TrackConfig;
import app.model.AppInfo;

/**
 * The tracker as the app creates it (ValueProvider); TrackTask reaches the tracker's checks under
 * these names.
 */
public class BaseOneTrack extends BaseOneTrackImp {
    public static final Supplier<Long> timestampSource = eventSequence;

    public BaseOneTrack(Context context, AppInfo appInfo) {
        super(context, appInfo);
    }

    public static boolean isEventBlocked(BaseOneTrackImp tracker, String eventName) {
        return shouldSkipTrack(tracker, eventName);
    }

    public static boolean isH5EventBlocked(BaseOneTrackImp tracker, String eventName) {
        return shouldSkipTrack(tracker, eventName);
    }

    public static JSONObject buildExtBody(BaseOneTrackImp tracker) {
        return buildCommonInfo(tracker);
    }

    public static void reportIssue(BaseOneTrackImp tracker, AppInfo appInfo, TrackConfig trackConfig, String eventName, String stage, String reason) {
        trackStatus(tracker, appInfo, trackConfig, eventName, stage, reason);
    }
}
