package app.config;

import android.os.HandlerThread;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import app.ai.callback.ConfigDbManager;
import admonitor.TypedJobHandler;

/**
 * State of the app config updater: when each app may be updated next, which apps have an update
 * queued, and the handler ("ScheduleCloudHandler", TypedJobHandler type 1) that runs them.
 */
public abstract class AppConfigRegistry {
    public static final ConcurrentHashMap<String, Long> nextUpdateTimes = new ConcurrentHashMap<>();
    public static final ConcurrentHashMap<String, Boolean> scheduling = new ConcurrentHashMap<>();
    public static final TypedJobHandler handler;

    static {
        HandlerThread thread = new HandlerThread("onetrack_cloud_config");
        thread.start();
        handler = new TypedJobHandler(thread.getLooper(), 1);
    }

    /** Drops the stored configs of these apps; the next update is allowed 30 minutes later. */
    public static void removeConfigs(List<String> appIds) {
        ConfigDbManager.getInstance().removeConfigs(appIds);
        for (String appId : appIds) {
            nextUpdateTimes.put(appId, System.currentTimeMillis() + 1800000L);
        }
    }
}
