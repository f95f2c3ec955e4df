package app.channel;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.zip.GZIPOutputStream;

import app.ai.callback.WorkerHandler;
import app.config.ConfigProvider;
import app.context.AppUtil;
import app.database.AppDataDbHelper;
import app.log.OneTrackUtil;
import config.CrashLogConfig;

/**
 * One class for several roles, picked by kind. Kind 3 is the upload channel queue: three priority
 * channels whose worker uploads stored events. getInstance() is the store of crash-log upload
 * configs (the "crash" table, AppDataDbHelper variant 6). The other kinds only carry what their
 * users put in holder, owner or queue.
 */
public final class ChannelSender {
    public static volatile ChannelSender instance;

    public final int kind;
    public Object holder;
    public Object owner;
    public Object channel;
    public Object queue;
    public WorkerHandler worker;
    /** Screen state given to applyScreenState: 0 on, 2 off. */
    public int screenState;

    public ChannelSender(int kind, boolean withQueue) {
        this.kind = kind;
        if (kind == 3) {
            this.channel = new boolean[3];
        }
        if (withQueue) {
            this.queue = new LinkedBlockingQueue(1);
        }
    }

    public static ChannelSender getInstance() {
        if (instance == null) {
            synchronized (ChannelSender.class) {
                if (instance == null) {
                    ChannelSender sender = new ChannelSender(6, false);
                    sender.holder = new AppDataDbHelper(AppUtil.getSafeContext(), "onetrack_crash_log", null, 1, 6);
                    instance = sender;
                }
            }
        }
        return instance;
    }

    /** Opens or closes one priority channel; an opened channel is checked for events at once. */
    public synchronized void setChannelState(int priority, boolean enabled) {
        boolean[] states = (boolean[]) channel;
        if (priority < 0 || priority >= states.length) {
            return;
        }
        states[priority] = enabled;
        if (enabled) {
            schedule(priority, 0);
        }
    }

    /**
     * Screen on (0) checks every open channel at its upload interval; screen off (2) leaves only
     * what is already queued. force checks every channel at once.
     */
    public synchronized void applyScreenState(int state, boolean force) {
        screenState = state;
        if (state != 0 && !force) {
            return;
        }
        boolean[] states = (boolean[]) channel;
        for (int priority = 0; priority < states.length; priority++) {
            if (states[priority] || force) {
                schedule(priority, force ? 0 : ConfigProvider.getUploadInterval(priority));
            }
        }
    }

    /** A new event of this priority: its channel is checked after the upload interval. */
    public void requestUpload(int priority) {
        schedule(priority, ConfigProvider.getUploadInterval(priority));
    }

    private void schedule(int priority, long delay) {
        if (worker != null && delay == 0) {
            worker.removeMessages(priority);
        }
        if (worker != null && !worker.hasMessages(priority)) {
            worker.sendEmptyMessageDelayed(priority, delay);
        }
    }

    public static byte[] gzip(String text) {
        if (text == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            GZIPOutputStream zip = new GZIPOutputStream(out);
            zip.write(text.getBytes("UTF-8"));
            zip.close();
            return out.toByteArray();
        } catch (Exception e) {
            OneTrackUtil.logError("ChannelSender", "gzip error: " + e.getMessage());
            return null;
        }
    }

    /** The stored config with the same app id, task id, type and dgt, or null. */
    public CrashLogConfig findConfig(CrashLogConfig config) {
        AppDataDbHelper helper = (AppDataDbHelper) holder;
        Cursor cursor = null;
        synchronized (helper) {
            try {
                cursor = helper.getReadableDatabase().query("crash", null,
                        "app_id = ? AND task_id = ? AND type = ? AND dgt = ?",
                        new String[]{config.appId, String.valueOf(config.taskId), config.type, config.dgt},
                        null, null, null);
                if (!cursor.moveToFirst()) {
                    return null;
                }
                CrashLogConfig stored = new CrashLogConfig();
                stored.appId = cursor.getString(cursor.getColumnIndexOrThrow("app_id"));
                stored.taskId = cursor.getInt(cursor.getColumnIndexOrThrow("task_id"));
                stored.type = cursor.getString(cursor.getColumnIndexOrThrow("type"));
                stored.dgt = cursor.getString(cursor.getColumnIndexOrThrow("dgt"));
                stored.deadline = cursor.getLong(cursor.getColumnIndexOrThrow("deadline"));
                stored.uploaded = cursor.getInt(cursor.getColumnIndexOrThrow("uploaded")) != 0;
                return stored;
            } catch (Exception e) {
                OneTrackUtil.logError("OTLogConfigManager", "findConfig error: " + e);
                return null;
            } finally {
                OneTrackUtil.closeCursor(cursor);
            }
        }
    }

    public long insertConfig(CrashLogConfig config) {
        AppDataDbHelper helper = (AppDataDbHelper) holder;
        synchronized (helper) {
            try {
                return helper.getWritableDatabase().insert("crash", null, values(config));
            } catch (Exception e) {
                OneTrackUtil.logError("OTLogConfigManager", "insertConfig error: " + e);
                return -1;
            }
        }
    }

    /** Marks the config uploaded. */
    public int updateConfig(CrashLogConfig config) {
        config.uploaded = true;
        AppDataDbHelper helper = (AppDataDbHelper) holder;
        synchronized (helper) {
            try {
                SQLiteDatabase db = helper.getWritableDatabase();
                return db.update("crash", values(config), "app_id = ? AND task_id = ? AND type = ? AND dgt = ?",
                        new String[]{config.appId, String.valueOf(config.taskId), config.type, config.dgt});
            } catch (Exception e) {
                OneTrackUtil.logError("OTLogConfigManager", "updateConfig error: " + e);
                return 0;
            }
        }
    }

    private static ContentValues values(CrashLogConfig config) {
        ContentValues values = new ContentValues();
        values.put("app_id", config.appId);
        values.put("task_id", config.taskId);
        values.put("type", config.type);
        values.put("dgt", config.dgt);
        values.put("deadline", config.deadline);
        values.put("uploaded", config.uploaded ? 1 : 0);
        return values;
    }
}
