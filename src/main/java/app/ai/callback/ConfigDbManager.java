package app.ai.callback;

import android.database.Cursor;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import app.config.ConfigRecord;
import app.database.AppDataDbHelper;
import app.log.OneTrackUtil;
import app.tasks.TaskRunnable;

/**
 * Per-app cloud configs of the tracker: the "events_cloud" table (AppDataDbHelper variant 1), one
 * row per app id holding the config JSON, with an in-memory copy of what was read.
 */
public final class ConfigDbManager {
    public static volatile ConfigDbManager instance;
    public Object dbHelper;
    /** App ids written since start (TaskRunnable 5). */
    public Object cache = new ConcurrentHashMap<String, Boolean>();
    /** Configs read from the table, by app id. */
    public final ConcurrentHashMap<String, config.ConfigRecord> configs = new ConcurrentHashMap<>();

    public static ConfigDbManager getInstance() {
        if (instance == null) {
            synchronized (ConfigDbManager.class) {
                if (instance == null) {
                    ConfigDbManager manager = new ConfigDbManager();
                    manager.dbHelper = EventTable.open("onetrack_cloud_config", 1);
                    instance = manager;
                }
            }
        }
        return instance;
    }

    /**
     * Stores the configs of a server answer: {"config":[{"appId":..,"hash":..,...},..]} or one
     * config object with an "appId". The other arguments are not used.
     */
    public static void report(ConfigDbManager manager, String appId, String eventName, String extra, String response, boolean force) {
        try {
            JSONObject json = new JSONObject(response);
            JSONArray array = json.optJSONArray("config");
            if (array == null) {
                array = new JSONArray().put(json);
            }
            ArrayList<ConfigRecord> records = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.optJSONObject(i);
                if (item == null || android.text.TextUtils.isEmpty(item.optString("appId"))) {
                    continue;
                }
                ConfigRecord record = new ConfigRecord();
                record.appId = item.optString("appId");
                record.cloudData = item;
                record.dataHash = item.optString("hash", null);
                record.timestamp = System.currentTimeMillis();
                records.add(record);
                manager.configs.remove(record.appId);
            }
            if (!records.isEmpty()) {
                new TaskRunnable(5, records, manager).run();
            }
        } catch (Exception e) {
            OneTrackUtil.logError("ConfigDbManager", "report error: " + e.getMessage());
        }
    }

    /** The stored config of an app, read from the table once and then kept. */
    public config.ConfigRecord findConfig(String appId) {
        if (appId == null) {
            return null;
        }
        config.ConfigRecord known = configs.get(appId);
        if (known != null) {
            return known;
        }
        AppDataDbHelper helper = (AppDataDbHelper) dbHelper;
        Cursor cursor = null;
        synchronized (helper) {
            try {
                cursor = helper.getReadableDatabase().query("events_cloud", new String[]{"cloud_data"}, "app_id = ?",
                        new String[]{appId}, null, null, null);
                if (cursor.moveToFirst() && cursor.getString(0) != null) {
                    config.ConfigRecord record = new config.ConfigRecord();
                    record.appId = appId;
                    record.config = new JSONObject(cursor.getString(0));
                    record.extraConfig = record.config;
                    configs.put(appId, record);
                    return record;
                }
            } catch (Exception e) {
                OneTrackUtil.logError("ConfigDbManager", "findConfig error: " + e.getMessage());
            } finally {
                OneTrackUtil.closeCursor(cursor);
            }
        }
        return null;
    }

    /** Priority of an event from the app's "levels" config; 1 for ad events (type 0) without one. */
    public int getEventLevel(int type, String appId, String eventName) {
        config.ConfigRecord record = findConfig(appId);
        JSONObject levels = record == null || record.config == null ? null : record.config.optJSONObject("levels");
        int fallback = type == 0 ? 1 : 0;
        return levels == null || eventName == null ? fallback : levels.optInt(eventName, fallback);
    }

    public boolean getConfigBoolean(String appId, String key) {
        config.ConfigRecord record = findConfig(appId);
        return record != null && record.config != null && record.config.optBoolean(key, false);
    }

    /** Drops the stored configs of these apps, so the next update writes them again. */
    public void removeConfigs(List<String> appIds) {
        AppDataDbHelper helper = (AppDataDbHelper) dbHelper;
        for (String appId : appIds) {
            configs.remove(appId);
            ((ConcurrentHashMap) cache).remove(appId);
            synchronized (helper) {
                try {
                    helper.getWritableDatabase().delete("events_cloud", "app_id = ?", new String[]{appId});
                } catch (Exception e) {
                    OneTrackUtil.logError("ConfigDbManager", "removeConfigs error: " + e.getMessage());
                }
            }
        }
    }

}
