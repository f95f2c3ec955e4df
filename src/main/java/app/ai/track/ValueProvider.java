/*
 * Acts as a factory selected by an integer id: invoke builds and returns an object for that id.
 * The results range from a bucketed memory size, the process pid, uid and name, a
 * shared-preferences file and handlers, to service connectors, a download service and, for any id
 * outside 0–10, a configured event reporter registered with the tracker's thread manager. No state
 * is kept between calls besides id, so each invoke repeats its work, and ids 5, 9 and the default
 * create a new thread or new objects every time.
 */
package app.ai.track;

import app.context.AppUtil;
import app.daemon.event.DaemonEventObserver;
import app.model.AppInfo;
import app.model.EventReporter;
import app.runtime.BaseOneTrack;
import app.util.AppUtils;
import app.log.OneTrackUtil;
import app.ai.loader.ServiceConnector;

import android.content.ComponentName;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;

import com.xiaomi.aiservice.base.BaseApp;
import com.xiaomi.aiservice.daemon.base.EventId;
import com.xiaomi.onetrack.OneTrack;
import com.xiaomi.onetrack.cache.TaskHolder;
import com.xiaomi.onetrack.cache.TrackThreadManager;
import com.xiaomi.taiyi.sdk.download.DownloadService;

import ai.runtime.ThreadPools;

import java.util.Iterator;

import kotlin.collections.SetsKt;
import kotlin.jvm.functions.Function0;

public final class ValueProvider implements Function0 {
    /**
     * Chooses the branch of invoke; 0 to 10 map to explicit cases, and every other value,
     * negatives included, falls through to the event-reporter setup.
     */
    public final int id;

    public ValueProvider(int i) {
        this.id = i;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        // The starting value only matters for case 0, where every branch of the bucket chain
        // assigns it anyway.
        int i = 4;
        switch (this.id) {
            case 0:
                // Buckets MemTotal / 1048576 into a nominal memory size.
                long intValue = ((Number) DeviceUtil.readMemInfo().getOrDefault("MemTotal", 0)).intValue() / 1048576L;
                // The quotient is integer division after truncating MemTotal to int, so a missing
                // key gives 0 and bucket 1. For example, 6,000,000 / 1048576 = 5 falls in [4, 6)
                // and yields 6, while any quotient of 1024 or more yields 2048.
                if (0 <= intValue && intValue < 1) {
                    i = 1;
                } else if (1 <= intValue && intValue < 2) {
                    i = 2;
                } else {
                    if (2 <= intValue && intValue < 4) {
                        i = 4;
                    } else {
                        if (4 <= intValue && intValue < 6) {
                            i = 6;
                        } else {
                            if (6 <= intValue && intValue < 8) {
                                i = 8;
                            } else {
                                if (8 <= intValue && intValue < 10) {
                                    i = 10;
                                } else {
                                    if (10 <= intValue && intValue < 12) {
                                        i = 12;
                                    } else {
                                        if (12 <= intValue && intValue < 16) {
                                            i = 16;
                                        } else {
                                            if (16 <= intValue && intValue < 24) {
                                                i = 24;
                                            } else {
                                                if (24 <= intValue && intValue < 32) {
                                                    i = 32;
                                                } else {
                                                    if (32 <= intValue && intValue < 64) {
                                                        i = 64;
                                                    } else {
                                                        if (64 <= intValue && intValue < 128) {
                                                            i = 128;
                                                        } else if (128 <= intValue && intValue < 256) {
                                                            i = 256;
                                                        } else {
                                                            i = 256 <= intValue && intValue < 512 ? 512 : 512 <= intValue && intValue < 1024 ? 1024 : 2048;
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // The int bucket is autoboxed to Integer because invoke returns Object.
                return i;
            case 1:
                return Integer.valueOf(Process.myPid());
            case 2:
                return Integer.valueOf(Process.myUid());
            case 3:
                return Process.myProcessName();
            case 4: {
                BaseApp baseApp = BaseApp.instance;
                return AppUtils.getApp().getSharedPreferences("taiyi_translate", 4);
            }
            case 5:
                // Each call starts a new thread named AITrack and returns a Handler bound to that
                // thread's looper.
                HandlerThread handlerThread = new HandlerThread("AITrack");
                handlerThread.start();
                return new Handler(handlerThread.getLooper());
            case 6:
                // The observer is given a mutable set holding the NETWORK and BATTERY event ids.
                return new DaemonEventObserver("AIDaemon", SetsKt.mutableSetOf(new EventId[]{EventId.NETWORK, EventId.BATTERY}));
            case 7:
                // Unlike case 5, this reuses the looper of the thread held by the network executor
                // instead of starting one.
                return new Handler(((HandlerThread) ThreadPools.INSTANCE.getNetworkExecutor().getValue()).getLooper());
            case 8:
                // Cases 8 and 10 differ only in the action string and the explicit component the
                // connector targets.
                return new ServiceConnector("com.xiaomi.aiservice.AI_CORE", new ComponentName("com.xiaomi.aiservice", "com.xiaomi.aiservice.core.AICoreService"), 4000L);
            case 9:
                return new DownloadService();
            case 10:
                return new ServiceConnector("com.xiaomi.aiservice.DOWNLOAD", new ComponentName("com.xiaomi.aiservice", "com.xiaomi.aiservice.download.DownloadService"), 4000L);
            default:
                BaseApp baseApp = BaseApp.instance;
                BaseApp app = AppUtils.getApp();
                OneTrack.Mode mode = OneTrack.Mode.APP;
                // Tracker config: placeholder app id, APP mode, no channel, region, keys or custom
                // host, and logging, upload, cache, account and encryption all enabled.
                AppInfo appInfo = new AppInfo();
                appInfo.appId = "YOUR_ONETRACK_APP_ID";
                appInfo.channel = null;
                appInfo.region = null;
                appInfo.accessKey = null;
                appInfo.secretKey = null;
                appInfo.mode = mode;
                appInfo.enableLog = true;
                appInfo.enableUpload = true;
                appInfo.enableCache = true;
                appInfo.enableAccount = true;
                appInfo.enableEncryption = true;
                appInfo.useCustomHost = false;
                appInfo.customHost = null;
                EventReporter eventReporter = new EventReporter();
                // Package info is initialised from the application context before the BaseOneTrack
                // is built from app and appInfo.
                AppUtil.initPackageInfo(app.getApplicationContext());
                eventReporter.config = new BaseOneTrack(app, appInfo);
                TrackThreadManager trackThreadManager = TrackThreadManager.getInstance();
                trackThreadManager.getClass();
                // Registers the tracker once. The scan compares each holder's eventCache by
                // identity with the new config and logs and stops on a match; otherwise, once the
                // iterator runs out, it appends a TaskHolder pairing config with appInfo.
                Iterator it = trackThreadManager.cacheTasks.iterator();
                while (true) {
                    if (it.hasNext()) {
                        if (((TaskHolder) it.next()).eventCache == eventReporter.config) {
                            OneTrackUtil.logDebug("TrackThreadManager", "registerOneTrackListener: oneTrack already registered, skip");
                            break;
                        }
                    } else {
                        TaskHolder taskHolder = new TaskHolder();
                        taskHolder.eventCache = eventReporter.config;
                        taskHolder.eventStore = appInfo;
                        trackThreadManager.cacheTasks.add(taskHolder);
                        OneTrackUtil.logDebug("TrackThreadManager", "registerOneTrackListener: success, oneTrack=" + BaseOneTrack.class.getSimpleName() + ", appId=" + appInfo.appId);
                        break;
                    }
                }
                // getClass on core throws a NullPointerException if the tracker's core field is
                // null, so a failed setup surfaces here instead of in a caller.
                eventReporter.config.core.getClass();
                return eventReporter;
        }
    }
}
