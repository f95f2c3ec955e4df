package app.ai.callback;

import android.os.Handler;
import android.os.HandlerThread;

import app.config.UploadConfig;
import app.log.OneTrackUtil;

/** The tracker's config thread: loads the stored upload config and runs posted tasks in order. */
public abstract class ConfigLoader {
    public static volatile Handler handler;

    private static Handler handler() {
        if (handler == null) {
            synchronized (ConfigLoader.class) {
                if (handler == null) {
                    HandlerThread thread = new HandlerThread("onetrack_config");
                    thread.start();
                    handler = new Handler(thread.getLooper());
                }
            }
        }
        return handler;
    }

    public static void dispatch(Runnable task) {
        try {
            handler().post(task);
        } catch (Throwable t) {
            OneTrackUtil.logError("ConfigLoader", "dispatch failed: " + t.getMessage());
        }
    }

    /** Loads the upload config and opens the config store. */
    public static void load() {
        UploadConfig.refresh();
        ConfigDbManager.getInstance();
    }
}
