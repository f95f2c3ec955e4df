/*
 * A Runnable whose taskType picks one job to run against its owning BaseOneTrackImp. Type 0 sets
 * up the feature gate and type 1 loads the locally stored monitor config. Type 2 is a periodic
 * pass: it refreshes monitor config from remote under a daily fetch limit, reports stored monitor
 * and profiler records once a day, and releases cached events. Type 3 installs the crash handler,
 * type 4 sends the daily active-user event, and any other value initializes the trackers. Config
 * and report state lives in shared preferences keyed by appId, and most jobs catch and log their
 * own failures instead of throwing.
 */
package app.runtime;

import android.text.TextUtils;

import androidx.databinding.f_2;

import app.ai.callback.AbilityNode;
import app.ai.callback.FeatureGate;
import app.channel.ExceedDiscardLoader;
import app.channel.MonitorInfoLoader;
import app.channel.OtMonitorDbManager;
import app.channel.ProfilerMonitorDbManager;
import app.config.AppConfig;
import config.ConfigFlags;
import config.ConfigRecord;
import config.ConfigStore;
import app.context.AppUtil;
import app.crashlog.MonitorConfigManager;
import app.ai.format.TextHelper;
import app.log.CompatDelegate;
import app.log.DisableFlags;
import app.log.ExecutorUtil;
import app.log.OneTrackUtil;
import app.log.SwitchConfig;
import app.model.NativeCrashCapture;

import app.monitor.MonitorInfo;

import app.event.EventBuilder;

import com.xiaomi.onetrack.cache.CacheRunnableManager;
import com.xiaomi.onetrack.cache.TrackThreadManager;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public final class BackgroundTask implements Runnable {
    /**
     * Selects the branch of run(); any value other than 0 to 4 runs tracker initialization.
     */
    public final int taskType;
    /**
     * Supplies appInfo, trackConfig, the tracker and the crash-handler slot to the branches.
     */
    public final BaseOneTrackImp owner;

    public BackgroundTask(BaseOneTrackImp owner, int taskType) {
        this.taskType = taskType;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (this.taskType) {
            case 0:
                FeatureGate.init(this.owner.getTracker());
                return;
            case 1: {
                // Before any config is read, stores whether this appId uses the system app channel
                // and its trackConfig in the manager's maps; the lookup just below reads the first
                // map back.
                MonitorConfigManager manager = MonitorConfigManager.getInstance();
                BaseOneTrackImp oneTrack = this.owner;
                HashMap monitorEnabledMap = (HashMap) manager.monitorEnabledMap;
                monitorEnabledMap.put(oneTrack.appInfo.appId, oneTrack.isSystemAppChannel());
                ((HashMap) manager.trackConfigMap).put(oneTrack.appInfo.appId, oneTrack.trackConfig);
                try {
                    JSONObject json;
                    // System-app-channel owners read a JSON config cached in preferences under
                    // monitor_config_data plus appId; a missing or empty string leaves json null,
                    // so nothing is applied.
                    if ((Boolean) monitorEnabledMap.get(oneTrack.appInfo.appId)) {
                        String cachedConfig = OneTrackUtil.getPrefString("monitor_config_data" + oneTrack.appInfo.appId);
                        if (!TextUtils.isEmpty(cachedConfig)) {
                            json = new JSONObject(cachedConfig);
                        } else {
                            json = null;
                        }
                    } else {
                        // Other owners take the quality object from their stored config record.
                        // With no record or config, json stays an empty object and is skipped
                        // below; optJSONObject gives null when quality is absent or not an object.
                        AbilityNode abilityNode = ConfigStore.abilityNode;
                        // The getClass() result is unused; its only effect is a
                        // NullPointerException when abilityNode is null.
                        abilityNode.getClass();
                        json = new JSONObject();
                        ConfigRecord record = app.ai.callback.ConfigDbManager.getInstance().findConfig(oneTrack.appInfo.appId);
                        if (record != null) {
                            JSONObject configJson = record.config;
                            if (configJson != null) {
                                json = configJson.optJSONObject("quality");
                            }
                        }
                    }
                    // Only a non-empty object replaces the manager's cached config for this appId.
                    if (json != null && json.length() > 0) {
                        manager.updateCachedMonitorConfig(oneTrack.appInfo.appId, json);
                    }
                    return;
                } catch (Exception exception) {
                    OneTrackUtil.logError("OTMonitorConfigManager", "loadLocalMonitorConfig error: " + exception);
                    return;
                }
            }
            case 2: {
                // Does the same map registration and local-config read as case 1, then adds a
                // throttled remote fetch for system-app-channel owners.
                MonitorConfigManager manager = MonitorConfigManager.getInstance();
                BaseOneTrackImp oneTrack = this.owner;
                HashMap monitorEnabledMap = (HashMap) manager.monitorEnabledMap;
                monitorEnabledMap.put(oneTrack.appInfo.appId, oneTrack.isSystemAppChannel());
                ((HashMap) manager.trackConfigMap).put(oneTrack.appInfo.appId, oneTrack.trackConfig);
                JSONObject json = null;
                try {
                    if (!(Boolean) monitorEnabledMap.get(oneTrack.appInfo.appId)) {
                        AbilityNode abilityNode = ConfigStore.abilityNode;
                        abilityNode.getClass();
                        json = new JSONObject();
                        ConfigRecord record = app.ai.callback.ConfigDbManager.getInstance().findConfig(oneTrack.appInfo.appId);
                        if (record != null && record.config != null) {
                            json = record.config.optJSONObject("quality");
                        }
                    } else {
                        // isMonitorEnabled is reused here as the fetch decision: 0 means skip and
                        // 1 means fetch.
                        int isMonitorEnabled;
                        String cachedConfig = OneTrackUtil.getPrefString("monitor_config_data" + oneTrack.appInfo.appId);
                        if (!TextUtils.isEmpty(cachedConfig)) {
                            json = new JSONObject(cachedConfig);
                        }
                        // The ticket holds the day (ticket / 100) and the number of remote fetches on that day (ticket % 100)
                        String remoteTicketKey = "get_remote_monitor_config_ticket_" + oneTrack.appInfo.appId;
                        long lastTicket = OneTrackUtil.getPrefLong(remoteTicketKey);
                        long todayMidnightTime = OneTrackUtil.getTodayMidnightTime();
                        // The day's fetch count is ticket % 100 only when the ticket's day matches
                        // today, otherwise 0, and fetching is allowed while that count is at most
                        // 10. Example: with today's midnight M and ticket M*100+10 the count is
                        // 10, so the fetch is allowed. The ticket then becomes M*100+11 and later
                        // passes that day are refused, which allows at most eleven fetches per
                        // day.
                        if ((todayMidnightTime == lastTicket / 100 ? (int) (lastTicket % 100) : 0) <= 10) {
                            // A ticket from an earlier day is reset to today with count 0 before
                            // fetching.
                            if (todayMidnightTime != lastTicket / 100) {
                                OneTrackUtil.saveRemoteMonitorTicket(oneTrack.appInfo.appId, OneTrackUtil.getTodayMidnightTime() * 100);
                            }
                            isMonitorEnabled = 1;
                        } else {
                            isMonitorEnabled = 0;
                        }
                        if (isMonitorEnabled != 0) {
                            // With no cached config, the fetch happens regardless of age.
                            if (json == null || json.length() == 0) {
                                isMonitorEnabled = 1;
                            } else {
                                try {
                                    // Skips the fetch if the cached copy was stamped less than
                                    // 1800000 ms (30 minutes) ago. A missing or non-numeric
                                    // last_update_time makes getLong throw, which forces a fetch.
                                    if (System.currentTimeMillis() - json.getLong("last_update_time") < 1800000) {
                                        isMonitorEnabled = 0;
                                    } else {
                                        isMonitorEnabled = 1;
                                    }
                                } catch (Exception exception) {
                                    OneTrackUtil.logError("OTMonitorConfigManager", "shouldGetRemoteMonitorConfig error: " + exception);
                                    isMonitorEnabled = 1;
                                }
                            }
                            if (isMonitorEnabled != 0) {
                                String configContent = manager.getRemoteMonitorConfig(oneTrack.appInfo.appId);
                                OneTrackUtil.logDebug("OTMonitorConfigManager", "checkUpdateMonitorConfig, remoteConfig: " + configContent + ", cachedConfig: " + cachedConfig);
                                // Stores the remote text only when it is non-empty and differs
                                // from the cached string. It is re-stamped with last_update_time
                                // so the 30-minute check sees its age next time; otherwise json
                                // stays the cached object.
                                if (!TextUtils.isEmpty(configContent) && !configContent.equals(cachedConfig)) {
                                    json = new JSONObject(configContent);
                                    json.put("last_update_time", System.currentTimeMillis());
                                    String updatedConfig = json.toString();
                                    OneTrackUtil.putPrefString("monitor_config_data" + oneTrack.appInfo.appId, updatedConfig);
                                }
                                // The ticket is re-read and incremented after every fetch attempt,
                                // whether or not the content changed; if the day rolled over
                                // meanwhile, it restarts at today with count 0.
                                lastTicket = OneTrackUtil.getPrefLong(remoteTicketKey);
                                if (OneTrackUtil.getTodayMidnightTime() == lastTicket / 100) {
                                    OneTrackUtil.saveRemoteMonitorTicket(oneTrack.appInfo.appId, lastTicket + 1);
                                } else {
                                    OneTrackUtil.saveRemoteMonitorTicket(oneTrack.appInfo.appId, OneTrackUtil.getTodayMidnightTime() * 100);
                                }
                            }
                        }
                    }
                    // Applies to both branches; a null or empty json leaves the manager's cached
                    // config untouched.
                    if (json != null && json.length() > 0) {
                        manager.updateCachedMonitorConfig(oneTrack.appInfo.appId, json);
                    }
                } catch (Exception exception) {
                    // A config failure is only logged, and the monitor, profiler and cache steps
                    // below still run.
                    OneTrackUtil.logError("OTMonitorConfigManager", "checkUpdateMonitorConfig error: " + exception);
                }
                // Monitor report, run at most once per day and gated by the
                // last_track_ot_monitor_event_time preference.
                BaseOneTrackImp oneTrackMonitor = this.owner;
                oneTrackMonitor.getClass();
                try {
                    long currentTime = System.currentTimeMillis();
                    long lastTrackTime = OneTrackUtil.getPrefLong("last_track_ot_monitor_event_time");
                    // Runs when the last stamp is not in today or is not earlier than now, so a
                    // stamp in the future also triggers a pass.
                    if (currentTime - lastTrackTime <= 0 || !OneTrackUtil.isInToday(lastTrackTime)) {
                        int count = 0;
                        MonitorInfo monitorInfo;
                        do {
                            // Each iteration loads one MonitorInfo on the executor and waits up to
                            // 10 seconds; a timeout or error leaves monitorInfo null, which ends
                            // the loop.
                            OtMonitorDbManager dbManager = OtMonitorDbManager.getInstance();
                            monitorInfo = null;
                            dbManager.getClass();
                            MonitorInfoLoader loader = new MonitorInfoLoader(dbManager);
                            try {
                                FutureTask futureTask = new FutureTask(loader);
                                ExecutorUtil.execute(futureTask);
                                monitorInfo = (MonitorInfo) futureTask.get(10, TimeUnit.SECONDS);
                            } catch (Exception exception) {
                                TextHelper.logExceptionMessage(exception, new StringBuilder("getRequestFailedInfo futureTask error: "), "OTMonitorDBManager");
                            }
                            // A loaded record is tracked as an ot_monitor event and then deleted
                            // by its date and appId.
                            if (monitorInfo != null) {
                                String monitorEvent = EventBuilder.buildMonitorEvent(monitorInfo, oneTrackMonitor.appInfo, oneTrackMonitor.trackConfig);
                                oneTrackMonitor.getTracker().track("ot_monitor", monitorEvent);
                                OtMonitorDbManager.getInstance().deleteMonitorInfo(monitorInfo.date, monitorInfo.appId);
                            }
                            count++;
                        } while (monitorInfo != null && count <= 100);
                        // The stamp is written even when nothing was found, so the next report
                        // waits for another day.
                        OneTrackUtil.putPrefLong("last_track_ot_monitor_event_time", System.currentTimeMillis());
                    } else {
                        OneTrackUtil.logDebug("BaseOneTrackImp", "trackMonitorEvent has been tracked today");
                    }
                } catch (Exception exception) {
                    TextHelper.logExceptionMessage(exception, new StringBuilder("trackMonitorEvent error: "), "BaseOneTrackImp");
                }
                // Profiler report, which follows the same once-per-day rule under its own
                // preference key.
                BaseOneTrackImp profilerOwner = this.owner;
                profilerOwner.getClass();
                try {
                    long currentTime = System.currentTimeMillis();
                    long lastTrackTime = OneTrackUtil.getPrefLong("last_track_profiler_monitor_event_time");
                    if (currentTime - lastTrackTime <= 0 || !OneTrackUtil.isInToday(lastTrackTime)) {
                        ProfilerMonitorDbManager profilerDb = ProfilerMonitorDbManager.getInstance();
                        boolean isProfilerEnabled = BaseOneTrackImp.isProfilerEnabled;
                        HashMap exceedDiscardInfoMap = null;
                        profilerDb.getClass();
                        // The loader runs on the executor with a 10-second wait and receives the
                        // static isProfilerEnabled flag. Its result maps an integer date to a map
                        // of events; a null result or a failure leaves the map null.
                        ExceedDiscardLoader loader = new ExceedDiscardLoader(profilerDb, isProfilerEnabled);
                        try {
                            FutureTask futureTask = new FutureTask(loader);
                            ExecutorUtil.execute(futureTask);
                            HashMap resultMap = (HashMap) futureTask.get(10, TimeUnit.SECONDS);
                            if (resultMap != null) {
                                exceedDiscardInfoMap = resultMap;
                            }
                        } catch (Exception exception) {
                            TextHelper.logExceptionMessage(exception, new StringBuilder("getExceedDiscardMonitorInfoFromDB futureTask error: "), "ProfilerMonitorDBManager");
                        }
                        // Each date with a non-empty event map becomes one onetrack_monitor event,
                        // after which that date's rows are deleted; dates with empty maps are left
                        // in the database.
                        if (exceedDiscardInfoMap != null && !exceedDiscardInfoMap.isEmpty()) {
                            for (Map.Entry timeGroup : (Set<Map.Entry>) exceedDiscardInfoMap.entrySet()) {
                                int date = (Integer) timeGroup.getKey();
                                HashMap eventMap = (HashMap) timeGroup.getValue();
                                if (eventMap != null && !eventMap.isEmpty()) {
                                    String profilerEvent = EventBuilder.buildProfilerEvent(date, eventMap, profilerOwner.appInfo, profilerOwner.trackConfig, BaseOneTrackImp.isProfilerEnabled);
                                    profilerOwner.getTracker().track("onetrack_monitor", profilerEvent);
                                    ProfilerMonitorDbManager.getInstance().deleteByDate(date);
                                }
                            }
                        }
                        OneTrackUtil.putPrefLong("last_track_profiler_monitor_event_time", System.currentTimeMillis());
                    } else {
                        OneTrackUtil.logDebug("BaseOneTrackImp", "trackProfilerMonitorEvent has been tracked today");
                    }
                } catch (Exception exception) {
                    TextHelper.logExceptionMessage(exception, new StringBuilder("trackProfilerMonitorEvent error: "), "BaseOneTrackImp");
                }
                // Cache release: whether the ot_cache_runnable database file exists is checked
                // once and kept in the static cacheFlag for later passes.
                TrackThreadManager cacheManager = TrackThreadManager.getInstance();
                cacheManager.getClass();
                if (TrackThreadManager.cacheFlag == null) {
                    CacheRunnableManager cacheStore = CacheRunnableManager.instance;
                    boolean databaseExists;
                    try {
                        String absolutePath = AppUtil.getSafeContext().getDatabasePath("ot_cache_runnable").getAbsolutePath();
                        File file = new File(absolutePath);
                        // The file counts only if it exists, is a regular file and is non-empty;
                        // any Throwable while resolving the path counts as absent.
                        if (file.exists() && file.isFile() && file.length() > 0) {
                            databaseExists = true;
                        } else {
                            databaseExists = false;
                        }
                    } catch (Throwable throwable) {
                        TextHelper.logThrowable(throwable, new StringBuilder("isDatabaseFileExists failed with "), "CacheRunnableManager");
                        databaseExists = false;
                    }
                    TrackThreadManager.cacheFlag = databaseExists;
                }
                if (TrackThreadManager.cacheFlag) {
                    long cachedSize = TrackThreadManager.cacheUsedMem.get();
                    // The total is the main-queue memory counter plus the cache memory counter,
                    // and dispensing also needs at least one cached event.
                    long totalSize = TrackThreadManager.mainQueueUsedMem.get() + cachedSize;
                    CacheRunnableManager.getInstance().getClass();
                    // Only handle the cache while the total stays below 3 MB
                    if (CacheRunnableManager.eventCount.get() > 0 && totalSize < 3145728L) {
                        cacheManager.dispenseCache();
                    }
                }
                return;
            }
            case 3: {
                BaseOneTrackImp oneTrack = this.owner;
                // Double-checked creation, so concurrent tasks build only one NativeCrashCapture.
                if (NativeCrashCapture.instance == null) {
                    synchronized (NativeCrashCapture.class) {
                        if (NativeCrashCapture.instance == null) {
                            NativeCrashCapture.instance = new NativeCrashCapture(oneTrack, oneTrack.handler, oneTrack.appInfo, oneTrack.trackConfig);
                        }
                    }
                }
                // While native capture reports itself not initialized, a new CrashHandler is
                // stored on the owner and offered as the default uncaught-exception handler.
                if (!NativeCrashCapture.instance.initialized) {
                    BaseOneTrackImp installer = this.owner;
                    installer.crashHandler = new CrashHandler(installer);
                    CrashHandler crashHandler = this.owner.crashHandler;
                    crashHandler.getClass();
                    Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
                    // If the current default is already a CrashHandler it stays in place, so
                    // repeated runs do not wrap one CrashHandler in another. Otherwise the
                    // previous default is kept in defaultHandler and replaced.
                    if (!(defaultHandler instanceof CrashHandler)) {
                        crashHandler.defaultHandler = defaultHandler;
                        Thread.setDefaultUncaughtExceptionHandler(crashHandler);
                    }
                }
                return;
            }
            case 4: {
                BaseOneTrackImp oneTrack = this.owner;
                try {
                    oneTrack.getClass();
                    // Daily active-user event, sent only when isSameDay says the dau_last_time
                    // stamp is not from the current day.
                    long lastTrackTime = OneTrackUtil.getPrefLong("dau_last_time");
                    if (!OneTrackUtil.isSameDay(lastTrackTime)) {
                        f_2.g(1, oneTrack.appInfo.appId, "onetrack_dau", "tr", "");
                        // The day is stamped before the event is built, so a failure while
                        // building still counts the day as done.
                        OneTrackUtil.putPrefLong("dau_last_time", System.currentTimeMillis());
                        JSONObject commonJsonObject = BaseOneTrackImp.buildCommonInfo(oneTrack);
                        String dauEvent = EventBuilder.buildDauEvent(oneTrack.appInfo, commonJsonObject, oneTrack.trackConfig);
                        oneTrack.getTracker().track("onetrack_dau", dauEvent);
                    }
                    return;
                } catch (Exception exception) {
                    TextHelper.logExceptionMessage(exception, new StringBuilder("trackDau error  e:"), "BaseOneTrackImp");
                    // Only JSON failures are reported onward as a bu status for onetrack_dau;
                    // other exceptions are just logged.
                    if (exception instanceof JSONException) {
                        f_2.g(1, oneTrack.appInfo.appId, "onetrack_dau", "bu", "");
                        BaseOneTrackImp.trackStatus(oneTrack.getTracker(), oneTrack.appInfo, oneTrack.trackConfig, "onetrack_dau", "bu", "");
                        return;
                    }
                    return;
                }
            }
            default:
                try {
                    // Tracker initialization. Any Throwable is caught and logged, so a failure
                    // stops the remaining steps without leaving the worker.
                    OneTrackUtil.updateDebugSwitch();
                    DisableFlags.reset();
                    AtomicBoolean flag = ConfigFlags.flag;
                    ConfigFlags appConfig = AppConfig.config;
                    String appId = this.owner.appInfo.appId;
                    appConfig.getClass();
                    // The appId, and any valid secondaryAppId, are entered in configEnabledMap
                    // with FALSE; a secondary id also sets the AppFlags enabled flag.
                    ConcurrentHashMap configEnabledMap = ConfigFlags.configEnabledMap;
                    Boolean disabled = Boolean.FALSE;
                    configEnabledMap.put(appId, disabled);
                    if (OneTrackUtil.isValidString(this.owner.appInfo.secondaryAppId)) {
                        AppFlags.getInstance().enabled = true;
                        String secondaryAppId = this.owner.appInfo.secondaryAppId;
                        ConfigFlags.configEnabledMap.put(secondaryAppId, disabled);
                    }
                    // first_launch_time is written only while it reads 0, so it keeps the earliest
                    // launch.
                    if (OneTrackUtil.getPrefLong("first_launch_time") == 0) {
                        OneTrackUtil.putPrefLong("first_launch_time", System.currentTimeMillis());
                    }
                    this.owner.appInfo.getClass();
                    if (!TextUtils.isEmpty(null)) {
                        SwitchConfig switchConfig = SwitchConfig.getInstance();
                        this.owner.appInfo.getClass();
                        switchConfig.getClass();
                        if (!TextUtils.isEmpty(null)) {
                            SwitchConfig.configKey = null;
                            if (switchConfig.enabled) {
                                switchConfig.applyConfig(null);
                            }
                            OneTrackUtil.saveInstanceId(SwitchConfig.configKey);
                        }
                    }
                    // Trackers are created before the CompatDelegate singleton, before the feature
                    // gate is switched off, and before the appId is registered with AbilityNode.
                    this.owner.initTrackers();
                    // Double-checked, so concurrent runs create only one CompatDelegate.
                    if (CompatDelegate.instance == null) {
                        synchronized (CompatDelegate.class) {
                            if (CompatDelegate.instance == null) {
                                CompatDelegate.instance = new CompatDelegate(0);
                            }
                        }
                    }
                    FeatureGate.setEnabled(false);
                    AbilityNode.register(this.owner.appInfo.appId);
                    return;
                } catch (Throwable throwable) {
                    TextHelper.logThrowable(throwable, new StringBuilder("init WorkerExecutor execute throwable:"), "BaseOneTrackImp");
                    return;
                }
        }
    }
}
