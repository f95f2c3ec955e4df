/*
 * Runnable that carries one of three jobs, chosen by the constructor used and recorded in
 * taskType. The jobs are reporting a caught ad-monitor exception, assigning transition names to
 * two lists of views, or adding an amount to app and event statistics tables. The six fields are
 * reused with a different type and meaning for each job, and run casts them back. Each field must
 * therefore hold what its constructor put there.
 */
package app.database;

import app.ai.callback.EventManager;
import app.ai.format.TextHelper;
import app.model.AdMonitorRecord;
import app.channel.OtMonitorDbManager;
import app.config.ConfigProvider;
import app.event.EventDataBuilder;
import app.log.OneTrackUtil;

import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.view.View;

import androidx.core.view.ViewCompat;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.WeakHashMap;

public final class MonitorTask implements Runnable {
    public final Object event;
    public final int taskType;
    public final Serializable appId;
    public final Object stage;
    public final Serializable reason;
    public final int count;

    /**
     * Job 0: event holds the control, stage the record, count the status code, reason the
     * exception and appId the method name.
     */
    public MonitorTask(AdMonitorExceptionControl control, AdMonitorRecord adEvent, int code, Exception exc, String method) {
        this.taskType = 0;
        this.event = control;
        this.stage = adEvent;
        this.count = code;
        this.reason = exc;
        this.appId = method;

    }

    /**
     * Job 1 uses four parallel lists. count must not exceed the size of any of them, or get throws
     * IndexOutOfBoundsException.
     */
    public MonitorTask(int count, ArrayList firstViews, ArrayList firstNames, ArrayList secondViews, ArrayList secondNames) {
        this.taskType = 1;
        this.count = count;
        this.stage = firstViews;
        this.reason = firstNames;
        this.appId = secondViews;
        this.event = secondNames;
    }

    /**
     * Job 2: count is the amount added to the stored counts, not a number of rows.
     */
    public MonitorTask(int count, String appId, String stage, String reason, String event) {
        this.taskType = 2;
        this.appId = appId;
        this.stage = stage;
        this.reason = reason;
        this.count = count;
        this.event = event;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.taskType) {
            case 0:
                String method = (String) this.appId;
                Exception exc = (Exception) this.reason;
                int code = this.count;
                AdMonitorExceptionControl control = (AdMonitorExceptionControl) this.event;
                AdMonitorRecord adEvent = (AdMonitorRecord) this.stage;
                try {
                    // isPolicyExpired also clears an expired policy, so the first task after the
                    // deadline turns reporting off.
                    if (!control.isPolicyExpired()) {
                        if (AdMonitorExceptionControl.isFiltered(control, adEvent, code, exc)) {
                            OneTrackUtil.logDebug("AdMExceptionControl", "AdMCaughtExceptionEvent not allow track , is filter by cloud ");
                        } else if (AdMonitorExceptionControl.allowTodayCaught(control)) {
                            EventManager.getInstance();
                            if (!EventManager.isBlocked(adEvent, code, method, exc)) {
                                EventDataBuilder exceptionEvent = ConfigProvider.createExceptionEvent(adEvent, code, method, exc);
                                EventManager.getInstance().dispatch(exceptionEvent, false);
                                // The counter changes only after a dispatch. A zero value,
                                // including one just reset by allowTodayCaught for a new day,
                                // starts the day at day*100+1. Otherwise the low two digits grow
                                // by one, for example D*100+7 becomes D*100+8.
                                if (control.todayCount == 0) {
                                    control.todayCount = (OneTrackUtil.getTodayMidnightTime() * 100) + 1;
                                } else {
                                    control.todayCount++;
                                }
                                long dayCount = control.todayCount;
                                OneTrackUtil.initPrefs();
                                // Persisted so that the constructor can restore the count after a
                                // restart.
                                OneTrackUtil.putPrefLong("ad_m_caught_exception_day_count", dayCount);
                            }
                        }
                    }
                } catch (Exception e) {
                    OneTrackUtil.logDebug("AdMExceptionControl", "trackAdMCaughtExceptionEvent Exception:" + e.getMessage());
                }
                break;
            case 1:
                // Each index pairs firstViews[i] with firstNames[i], and secondViews[i] with
                // secondNames[i].
                for (int index = 0; index < this.count; index++) {
                    View view = (View) ((ArrayList) this.stage).get(index);
                    String name = (String) ((ArrayList) this.reason).get(index);
                    ViewCompat.setTransitionName(view, name);
                    ViewCompat.setTransitionName((View) ((ArrayList) this.appId).get(index), (String) ((ArrayList) this.event).get(index));
                }
                break;
            default:
                OtMonitorDbManager instance = OtMonitorDbManager.getInstance();
                String statsAppId = (String) this.appId;
                int dateStringOffset = OneTrackUtil.getDateStringOffset(0);
                String statsStage = (String) this.stage;
                String statsReason = (String) this.reason;
                int increment = this.count;
                try {
                    // The count lookup and the write happen in one block synchronized on holder.
                    // Two tasks locking the same holder therefore cannot both see zero and insert
                    // two rows for one key.
                    synchronized (instance.holder) {
                        SQLiteDatabase writableDatabase = ((AppDataDbHelper) instance.holder).getWritableDatabase();
                        int appStatsCount = OtMonitorDbManager.getAppStatsCount(writableDatabase, statsAppId, dateStringOffset, statsStage, statsReason);
                        OneTrackUtil.logDebug("OTMonitorDBManager", "addAppStatsRecord countInDB: " + appStatsCount);
                        if (appStatsCount > 0) {
                            // Upsert by hand: an existing row for this app, date, stage and reason
                            // gets increment added, and otherwise a new row is inserted with
                            // increment as its count.
                            writableDatabase.execSQL("UPDATE app_stats SET count = count + ? WHERE app_id = ? AND date = ? AND stage = ? AND reason = ?", new Object[]{Integer.valueOf(increment), statsAppId, Integer.valueOf(dateStringOffset), statsStage, statsReason});
                        } else {
                            writableDatabase.execSQL("INSERT INTO app_stats (app_id, date, stage, reason, count) VALUES (?, ?, ?, ?, ?)", new Object[]{statsAppId, Integer.valueOf(dateStringOffset), statsStage, statsReason, Integer.valueOf(increment)});
                        }
                    }
                } catch (Exception exp) {
                    // The failure is logged and swallowed, so the event_stats step below still
                    // runs.
                    TextHelper.logExceptionMessage(exp, new StringBuilder("addAppStatsRecord error: "), "OTMonitorDBManager");
                }
                // && binds tighter than ||, so the event row is written when stage is "bu", or
                // when reason is non-empty and not "su". For example, stage "x" with reason "su"
                // writes nothing, while stage "bu" with reason "su" writes a row.
                if ("bu".equals((String) this.stage) || !TextUtils.isEmpty((String) this.reason) && !"su".equals((String) this.reason)) {
                    OtMonitorDbManager eventDbManager = OtMonitorDbManager.getInstance();
                    String eventAppId = (String) this.appId;
                    int eventDate = OneTrackUtil.getDateStringOffset(0);
                    String eventName = (String) this.event;
                    int eventIncrement = this.count;
                    try {
                        synchronized (eventDbManager.holder) {
                            SQLiteDatabase eventDatabase = ((AppDataDbHelper) eventDbManager.holder).getWritableDatabase();
                            // Same locked lookup-then-write as for app_stats, keyed by app, date
                            // and event name.
                            int eventStatsCount = OtMonitorDbManager.getEventStatsCount(eventDate, eventDatabase, eventAppId, eventName);
                            OneTrackUtil.logDebug("OTMonitorDBManager", "addEventStatsRecord countInDB: " + eventStatsCount);
                            if (eventStatsCount > 0) {
                                eventDatabase.execSQL("UPDATE event_stats SET count = count + ? WHERE app_id = ? AND date = ? AND event = ?", new Object[]{Integer.valueOf(eventIncrement), eventAppId, Integer.valueOf(eventDate), eventName});
                            } else {
                                eventDatabase.execSQL("INSERT INTO event_stats (app_id, date, event, count) VALUES (?, ?, ?, ?)", new Object[]{eventAppId, Integer.valueOf(eventDate), eventName, Integer.valueOf(eventIncrement)});
                            }
                        }
                    } catch (Exception exp) {
                        TextHelper.logExceptionMessage(exp, new StringBuilder("addEventStatsRecord error: "), "OTMonitorDBManager");
                    }
                }
                break;
        }
    }

}
