/*
 * Runs one query for exceed and discard info as a Callable. call passes the stored manager and
 * flag to ProfilerMonitorDbManager and returns the resulting map, or null when the query fails,
 * yields null, or yields nothing.
 */
package app.channel;

import java.util.HashMap;
import java.util.concurrent.Callable;

import app.ai.format.TextHelper;

public final class ExceedDiscardLoader implements Callable {
    public final ProfilerMonitorDbManager manager;
    public final boolean includeDiscard;

    public ExceedDiscardLoader(ProfilerMonitorDbManager profilerMonitorDbManager, boolean includeDiscard) {
        this.manager = profilerMonitorDbManager;
        this.includeDiscard = includeDiscard;
    }

    @Override
    public final Object call() {
        try {
            HashMap map = ProfilerMonitorDbManager.queryExceedDiscardInfo(this.manager, this.includeDiscard);
            // An empty map is reported as null, the same as a failure, so callers need only one
            // null check.
            if (map != null && !map.isEmpty()) {
                return map;
            }
        }
        catch (Exception exception) {
            TextHelper.logExceptionMessage(exception, new StringBuilder("getExceedDiscardMonitorInfoFromDB error: "), "ProfilerMonitorDBManager");
        }
        return null;
    }
}
