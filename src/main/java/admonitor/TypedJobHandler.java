/*
 * Runs on a Looper and dispatches each message by the type fixed at construction. Type 0 is the
 * ad-monitor uploader: scheduleCheck queues one what-0 message, and handling it reads batches from
 * the shared IntArrayPair store, uploads each record through HttpClient, and marks the ids as
 * uploaded or failed. Type 1 starts a TaskRunner for an app id string. Types 2, 3 and any other
 * value post a MaintenanceTask when what is 1.
 */
package admonitor;

import app.config.ConfigProvider;

import app.context.AppUtil;

import app.database.IntArrayPair;

import app.ai.callback.DbExecutor;

import app.ai.format.TextHelper;

import app.log.DisableFlags;

import app.log.ExecutorUtil;

import app.log.OneTrackUtil;

import app.runtime.MaintenanceTask;

import app.tasks.TaskRunner;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import app.model.AdMonitorRecord;

import app.net.HttpClient;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicLong;

public final class TypedJobHandler extends Handler {
    public final int type;

    public TypedJobHandler(Looper looper, int type) {
        super(looper);
        this.type = type;
    }

    /**
     * Does nothing while a what-0 message is still queued, so a pending delayed check is never
     * replaced, even by an immediate request. Otherwise the delay is 1000 ms when immediate is
     * true and the configured upload interval when it is false; for example, scheduleCheck(true)
     * posts what 0 after one second.
     */
    public void scheduleCheck(boolean immediate) {
        if (hasMessages(0)) {
            OneTrackUtil.logDebug("AdMonitorUploadTimer", "has message　prio=0");
            return;
        }
        long interval = 1000L;
        if (!immediate) {
            interval = ConfigProvider.getUploadInterval(0);
        }
        OneTrackUtil.logDebug("AdMonitorUploadTimer", "will check prio=0, delay=" + interval);
        removeMessages(0);
        OneTrackUtil.logDebug("AdMonitorUploadTimer", "will post msg, prio=0, delay=" + interval);
        sendEmptyMessageDelayed(0, interval);
    }

    @Override
    public final void handleMessage(Message message) {
        switch (this.type) {
            case 0:
                super.handleMessage(message);
                OneTrackUtil.logDebug("AdMonitorUploadTimer", "AdMonitorUploadTimer.handleMessage, msg.what=" + message.what);
                try {
                    // Each early return ends this poll without posting another message, so polling
                    // resumes only on a later scheduleCheck call.
                    if (DisableFlags.isNotProvisioned("AdMonitorUploader")) {
                        OneTrackUtil.logDebug("AdMonitorUploader", "the device is not provisioned, stop poll!");
                        return;
                    } else if (!AppUtil.isNetworkConnected()) {
                        OneTrackUtil.logDebug("AdMonitorUploader", "network is unconnected, stop poll!");
                        return;
                    } else if (((AtomicLong) IntArrayPair.getInstance().recordCount).get() > 0L) {
                        OneTrackUtil.logDebug("AdMonitorUploader", "即将读取数据库并上传数据");
                        // Handles at most 21 batches per message, because round runs from 0
                        // through 20. Each pass refreshes the store before fetching.
                        int round = 0;
                        while (round <= 20) {
                            IntArrayPair.getInstance().refresh();
                            AdMonitorUploadScheduler batch = IntArrayPair.getInstance().fetchBatch();
                            if (batch == null || batch.payload == null || ((ArrayList) batch.payload).size() <= 0) {
                                OneTrackUtil.logDebug("AdMonitorUploader", "满足条件的adMonitor记录为空，即将返回");
                                return;
                            }
                            ArrayList succeeded = new ArrayList();
                            ArrayList failed = new ArrayList();
                            Iterator it = ((ArrayList) batch.payload).iterator();
                            while (it.hasNext()) {
                                AdMonitorRecord baseEvent = (AdMonitorRecord) it.next();
                                // The upload result decides which id list a record joins, and both
                                // lists are written back only after the whole batch has been
                                // tried.
                                if (HttpClient.upload(baseEvent)) {
                                    succeeded.add(Integer.valueOf(baseEvent.id));
                                } else {
                                    failed.add(Integer.valueOf(baseEvent.id));
                                }
                            }
                            if (succeeded.size() > 0) {
                                IntArrayPair.getInstance().markUploaded(succeeded);
                            }
                            if (failed.size() > 0) {
                                IntArrayPair.getInstance().markFailed(failed);
                            }
                            round++;
                            // Here the batch's boolean field signals that no records remain, so
                            // the loop stops without another fetch.
                            if (batch.databaseExists) {
                                OneTrackUtil.logDebug("AdMonitorUploader", "No more ad monitor records");
                                return;
                            }
                        }
                        return;
                    } else {
                        OneTrackUtil.logDebug("AdMonitorUploader", "no data remain in db, stop poll!");
                        return;
                    }
                } catch (Throwable th) {
                    OneTrackUtil.logDebug("AdMonitorUploader", "uploadData Throwable:" + th.getMessage());
                    return;
                }
            case 1:
                OneTrackUtil.logDebug("AppConfigUpdater", "ScheduleCloudHandler.handleMessage, msg.what=" + message.what);
                // Acts only on what 0 with a String app id in obj. A non-String obj raises
                // ClassCastException, which the catch below logs.
                if (message.what == 0) {
                    Object obj = message.obj;
                    if (obj != null) {
                        try {
                            String str = (String) obj;
                            OneTrackUtil.logDebug("AppConfigUpdater", "ScheduleCloudHandler.handleMessage, appId: " + str);
                            ExecutorUtil.execute(new TaskRunner(7, str));
                            return;
                        } catch (Exception e) {
                            TextHelper.logExceptionMessage(e, new StringBuilder("handleMessage error: "), "AppConfigUpdater");
                            return;
                        }
                    } else {
                        OneTrackUtil.logDebug("AppConfigUpdater", "ScheduleCloudHandler.handleMessage, msg.obj is null");
                        return;
                    }
                }
                return;
            case 2:
                // Types 2, 3 and default differ only in the MaintenanceTask argument they post,
                // and they post only for what 1.
                super.handleMessage(message);
                if (message.what == 1) {
                    OneTrackUtil.logDebug("EventManager", "handleMessage ...");
                    DbExecutor.post(new MaintenanceTask(4));
                    return;
                }
                return;
            case 3:
                super.handleMessage(message);
                if (message.what == 1) {
                    OneTrackUtil.logDebug("PubSubEventManager", "handleMessage ...");
                    DbExecutor.post(new MaintenanceTask(6));
                    return;
                }
                return;
            default:
                super.handleMessage(message);
                if (message.what == 1) {
                    DbExecutor.post(new MaintenanceTask(10));
                    return;
                }
                return;
        }
    }
}
