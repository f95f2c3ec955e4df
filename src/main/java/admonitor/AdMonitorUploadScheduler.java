/*
 * Keeps a single upload scheduler that hands ad-monitor uploads to a background handler.
 * getInstance builds it once and records whether the ad database file exists. scheduleUpload skips
 * work when that file is missing or the shared record count is zero; otherwise it creates the
 * handler on first use and queues a check. The second constructor lets the class double as a batch
 * result that holds a record list and a flag.
 */
package admonitor;

import app.context.AppUtil;

import app.database.IntArrayPair;

import app.log.OneTrackUtil;

import android.os.HandlerThread;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicLong;

public final class AdMonitorUploadScheduler {
    public static volatile AdMonitorUploadScheduler instance;
    public boolean databaseExists;
    /** Either the fetched record list or the upload handler, depending on how this instance is used. */
    public Object payload;

    public AdMonitorUploadScheduler() {}

    public static AdMonitorUploadScheduler getInstance() {
        if (instance == null) {
            synchronized (AdMonitorUploadScheduler.class) {
                if (instance == null) {
                    AdMonitorUploadScheduler t = new AdMonitorUploadScheduler();
                    // Defaults to true, so a failed file check still lets uploads go ahead.
                    t.databaseExists = true;
                    try {
                        t.databaseExists = AppUtil.getSafeContext().getDatabasePath("onetrack_ad").exists();
                    } catch (Exception e) {
                        OneTrackUtil.logErrorWithThrowable("AdMonitorUploadTimer", "checkAdDatabaseExist error", e);
                    }
                    // Published only after the flag is set, so with the volatile field other
                    // threads never see a half-built instance.
                    instance = t;
                }
            }
        }
        return instance;
    }

    public AdMonitorUploadScheduler(ArrayList payload, boolean databaseExists) {
        super();
        this.payload = payload;
        this.databaseExists = databaseExists;
    }

    public synchronized void scheduleUpload(boolean isNetworkChanged) {
        if (!databaseExists) {
            OneTrackUtil.logDebug("AdMonitorUploadTimer", "no ad database file, skip it!");
            return;
        }
        if (((AtomicLong) IntArrayPair.getInstance().recordCount).get() <= 0L) {
            OneTrackUtil.logDebug("AdMonitorUploadTimer", "ad database has no data, skip it!");
            return;
        }
        // Only the first call that finds no handler starts the thread, and this method's lock
        // makes that check and creation one step.
        if ((TypedJobHandler) payload == null) {
            HandlerThread thread = new HandlerThread("onetrack_ad_monitor_uploader");
            thread.start();
            payload = new TypedJobHandler(thread.getLooper(), 0);
        }
        ((TypedJobHandler) payload).scheduleCheck(isNetworkChanged);
    }
}
