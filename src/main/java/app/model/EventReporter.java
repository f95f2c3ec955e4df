package app.model;

import app.runtime.BaseOneTrackImp;
import app.runtime.TrackTask;

import com.xiaomi.onetrack.cache.h_2;

import java.util.Map;

public final class EventReporter {
    public BaseOneTrackImp config;

    /**
     * The config is read once, and that instance goes into the TrackTask handed to h_2.b.
     */
    public final void track(final String eventName, final Map data) {
        TrackTask task;
        BaseOneTrackImp baseOneTrackImp = this.config;
        h_2.a();
        task = new TrackTask(baseOneTrackImp, eventName, data);
        h_2.b(task);
    }
}
