package app.model;

import android.os.Handler;

import app.log.TrackConfig;
import app.runtime.BaseOneTrackImp;

/**
 * The native crash capture of a tracker. It is initialized only when a native crash library is
 * loaded; while it is not, the tracker installs its Java crash handler instead.
 */
public final class NativeCrashCapture {
    public static volatile NativeCrashCapture instance;
    public boolean initialized;
    public final BaseOneTrackImp tracker;
    public final Handler handler;
    public final AppInfo appInfo;
    public final TrackConfig trackConfig;

    public NativeCrashCapture(BaseOneTrackImp tracker, Handler handler, AppInfo appInfo, TrackConfig trackConfig) {
        this.tracker = tracker;
        this.handler = handler;
        this.appInfo = appInfo;
        this.trackConfig = trackConfig;
    }
}
