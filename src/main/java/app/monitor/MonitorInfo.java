package app.monitor;

import java.util.HashMap;

/**
 * One app's monitor stats of one day, as read from app_stats and event_stats.
 */
public final class MonitorInfo {
    public String appId;
    public int date;
    public HashMap appStats;
    public HashMap eventStats;
}
