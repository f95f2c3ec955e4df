/*
 * Builds a MonitorInfo snapshot as a Callable for the newest stored date before the cutoff from
 * getDateStringOffset(0). It opens the readable database of the manager's AppDataDbHelper and asks
 * for the latest (date, appId) key. It then loads the app and event stats for that key. It returns
 * null when no key exists or any step throws, logging the exception.
 */
package app.channel;

import android.database.sqlite.SQLiteDatabase;
import android.util.Pair;

import java.util.HashMap;
import java.util.concurrent.Callable;

import app.ai.format.TextHelper;
import app.database.AppDataDbHelper;
import app.monitor.MonitorInfo;

public final class MonitorInfoLoader implements Callable {
    public final OtMonitorDbManager manager;

    public MonitorInfoLoader(OtMonitorDbManager otMonitorDbManager) {
        this.manager = otMonitorDbManager;
    }

    @Override
    public final Object call() {
        OtMonitorDbManager manager = this.manager;
        try {
            // The holder must be an AppDataDbHelper; for a manager built with another holder this
            // cast throws, and the catch turns that into null.
            SQLiteDatabase database = ((AppDataDbHelper)manager.holder).getReadableDatabase();
            Pair key = OtMonitorDbManager.getLatestStatsKey(manager, database);
            // A null key means neither app_stats nor event_stats has a row dated before the
            // cutoff.
            if (key != null) {
                HashMap appStats = OtMonitorDbManager.getAppStats(manager, database, (Integer) key.first, (String) key.second);
                HashMap eventStats = OtMonitorDbManager.getEventStats(manager, database, (Integer) key.first, (String) key.second);
                int date = (Integer) key.first;
                String appId = (String) key.second;
                MonitorInfo info = new MonitorInfo();
                info.appId = appId;
                info.date = date;
                info.appStats = appStats;
                info.eventStats = eventStats;
                return info;
            }
        }
        catch (Exception exception) {
            TextHelper.logExceptionMessage(exception, new StringBuilder("getMonitorInfo error: "), "OTMonitorDBManager");
        }
        return null;
    }
}
