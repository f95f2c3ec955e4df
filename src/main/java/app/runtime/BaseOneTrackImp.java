package app.runtime;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.function.Supplier;

import org.json.JSONObject;

import app.ai.callback.DbExecutor;
import app.context.AdEventTask;
import app.context.CallerInfo;
import app.crashlog.MonitorConfigManager;
import app.log.ExecutorUtil;
import app.log.OneTrackUtil;
import app.log.TrackConfig;
import app.model.AppInfo;

import com.xiaomi.onetrack.cache.TrackThreadManager;

/**
 * The tracker: holds the app settings and privacy settings events are built with, and is itself
 * the sink that built events are handed to (getTracker().track). A tracked event goes to the
 * event store as a custom event of this app (AdEventTask mode 0, on the db thread).
 */
public class BaseOneTrackImp {
    /** Event time taken when a track task is created. */
    public static final Supplier<Long> eventSequence = System::currentTimeMillis;
    public static boolean isProfilerEnabled = true;

    public final Context core;
    public final AppInfo appInfo;
    public final TrackConfig trackConfig = new TrackConfig();
    public Handler handler;
    public CrashHandler crashHandler;
    private String startedPage;
    private long pageStartTime;

    public BaseOneTrackImp(Context context, AppInfo appInfo) {
        this.core = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.appInfo = appInfo;
        if (TextUtils.isEmpty(appInfo.packageName)) {
            appInfo.packageName = this.core.getPackageName();
        }
        HandlerThread thread = new HandlerThread("onetrack_" + appInfo.appId);
        thread.start();
        this.handler = new MessageHandler(this, thread.getLooper(), 1);
        ExecutorUtil.execute(new BackgroundTask(this, -1));
    }

    /**
     * Starts the tracker's own jobs: the event store it hands events to (config, broadcast manager,
     * counters), crash handler, local monitor config, daily DAU, the 30-min monitor cycle.
     */
    public void initTrackers() {
        DbExecutor.post(new MaintenanceTask(core));
        ExecutorUtil.execute(new BackgroundTask(this, 0));
        ExecutorUtil.execute(new BackgroundTask(this, 3));
        ExecutorUtil.execute(new BackgroundTask(this, 1));
        ExecutorUtil.execute(new BackgroundTask(this, 4));
        handler.sendEmptyMessage(1);
    }

    public BaseOneTrackImp getTracker() {
        return this;
    }

    public BaseOneTrackImp getIssueReporter() {
        return this;
    }

    /** Hands one built event ({"H":..,"B":..} JSON) to the event store. */
    public void track(String eventName, String data) {
        DbExecutor.post(new AdEventTask(0, appInfo.appId, appInfo.packageName, eventName, data));
    }

    public boolean isSystemAppChannel() {
        return (core.getApplicationInfo().flags & ApplicationInfo.FLAG_SYSTEM) != 0;
    }

    public void trackEventFromH5(String json) {
        TrackThreadManager.executeTrackTask(new TrackTask(this, json, json == null ? 0 : json.length(), null));
    }

    public void trackEventForPreventOom(String eventName, String data) {
        TrackThreadManager.executeTrackTask(new TrackEventTask(this, eventName, data, data == null ? 0 : data.length(), appInfo.packageName));
    }

    public void trackPageStartAuto(String pageClassName, Boolean isAppStart) {
        startedPage = pageClassName;
        pageStartTime = System.currentTimeMillis();
    }

    public void trackPageEndAuto(Boolean isAppEnd) {
        if (startedPage != null) {
            savePageEndData(startedPage, System.currentTimeMillis() - pageStartTime);
            startedPage = null;
        }
    }

    public void savePageEndData(String pageClassName, long duration) {
        HashMap<String, Object> snapshot = new HashMap<>();
        snapshot.put("pageClassName", pageClassName);
        snapshot.put("duration", duration);
        TrackThreadManager.executeTrackTask(new TrackEventTask(this, snapshot, pageClassName, pageClassName, duration));
    }

    /** The common properties saved for this app (under its hashed key), added to every body. */
    public static JSONObject buildCommonInfo(BaseOneTrackImp tracker) {
        try {
            String stored = OneTrackUtil.getPrefString(OneTrackUtil.buildHashedKey(tracker.appInfo));
            return TextUtils.isEmpty(stored) ? new JSONObject() : new JSONObject(stored);
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    public static boolean shouldSkipTrack(BaseOneTrackImp tracker, String eventName) {
        return !OneTrackUtil.isValidEventName(eventName) || !tracker.trackConfig.isEventEnabled(eventName);
    }

    /**
     * Reports that an event failed at a stage ("ch" check, "bu" build) as an "ot_failed" event,
     * within the daily budget that the monitor config keeps.
     */
    public static void trackStatus(BaseOneTrackImp tracker, AppInfo appInfo, TrackConfig trackConfig, String eventName, String stage, String reason) {
        try {
            if (!MonitorConfigManager.getInstance().shouldRecordEventFailed(appInfo.appId, eventName)) {
                return;
            }
            JSONObject body = new JSONObject().put("event", eventName).put("stage", stage).put("reason", reason);
            JSONObject event = new JSONObject();
            event.put("H", CallerInfo.buildHeader("ot_failed", appInfo, "", trackConfig));
            event.put("B", body);
            tracker.track("ot_failed", event.toString());
            MonitorConfigManager.updateReportOTFailedTicket(appInfo.appId, eventName);
        } catch (Exception e) {
            OneTrackUtil.logError("BaseOneTrackImp", "trackStatus error: " + e);
        }
    }
}
