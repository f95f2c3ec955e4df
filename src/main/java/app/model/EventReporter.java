package app.model;

import app.runtime.BaseOneTrackImp;
import app.runtime.TrackTask;

import com.xiaomi.onetrack.cache.TrackThreadManager;

import java.util.Map;

public final class EventReporter {
    public BaseOneTrackImp config;

    /**
     * The config is read once, and that instance goes into the TrackTask handed to the track pool.
     */
    public final void track(final String eventName, final Map data) {
        TrackTask task;
        BaseOneTrackImp baseOneTrackImp = this.config;
        TrackThreadManager.getInstance();
        task = new TrackTask(baseOneTrackImp, eventName, data);
        TrackThreadManager.executeTrackTask(task);
    }
}
