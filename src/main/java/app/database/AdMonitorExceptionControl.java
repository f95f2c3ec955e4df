/*
 * Holds a cloud-delivered policy that decides which caught ad-monitor exceptions get reported, and
 * caps how many are reported per day. The policy JSON becomes an expiry time, a daily cap and five
 * string filter sets, and it is persisted so the singleton can reload it when constructed.
 * trackCaughtException runs cheap checks on the caller's thread and posts a MonitorTask to
 * DbExecutor. That task calls isPolicyExpired, isFiltered and allowTodayCaught in that order, then
 * bumps todayCount. The expiry check clears the policy as a side effect, so enabled and the filter
 * sets can drop to false or null between calls.
 */
package app.database;

import app.ai.callback.DbExecutor;
import app.model.AdMonitorRecord;
import app.log.DisableFlags;
import app.log.OneTrackUtil;

import android.text.TextUtils;

import java.util.Iterator;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AdMonitorExceptionControl {
    /**
     * Deadline compared with System.currentTimeMillis. The value -1 means no usable policy, and
     * isPolicyExpired treats it as expired.
     */
    public long expiredTime;
    public ConcurrentSkipListSet<String> pageFilters;
    public ConcurrentSkipListSet<String> eventFilters;
    public ConcurrentSkipListSet<String> urlFilters;
    public ConcurrentSkipListSet<String> codeFilters;
    public ConcurrentSkipListSet<String> exceptionFilters;
    /**
     * Daily report cap, read from policy key "c". It is compared with the count held in the low
     * two digits of todayCount.
     */
    public int maxDaysCount;
    public volatile boolean enabled;
    // Day value times 100 plus the number of exceptions tracked on that day.
    public long todayCount;
    /**
     * Volatile so that the double-checked locking in getInstance sees a fully constructed object.
     */
    public volatile static AdMonitorExceptionControl instance = null;

    /**
     * The stored day count is reloaded only when a saved policy string passes isValidString.
     * Without one, todayCount stays 0.
     */
    private AdMonitorExceptionControl() {
        this.expiredTime = -1;
        this.maxDaysCount = 20;
        this.enabled = false;
        this.todayCount = 0;
        String string = OneTrackUtil.getPrefString("net_ad_monitor_config_data");
        if (OneTrackUtil.isValidString(string)) {
            parseAdmPolicy(string);
            this.todayCount = OneTrackUtil.getPrefLong("ad_m_caught_exception_day_count");
        }
    }

    public static AdMonitorExceptionControl getInstance(){
        if (instance == null){
            synchronized (AdMonitorExceptionControl.class) {
                if (instance == null) {
                    instance = new AdMonitorExceptionControl();
                }
            }
        }
        return instance;
    }

    /**
     * Reads keys dl, c, p, e, u, r and x. Expiry is checked before anything else, so an expired
     * policy leaves enabled false and wipes the stored config through clearPolicy. A parse error
     * is logged and swallowed, and the fields keep whatever was assigned before it.
     */
    public final void parseAdmPolicy(String admPolicy) {
        try {
            OneTrackUtil.logDebug("AdMExceptionControl", "parseAdmPolicy: " + admPolicy);
            if (OneTrackUtil.isValidString(admPolicy)) {
                JSONObject policy = new JSONObject(admPolicy);
                this.expiredTime = OneTrackUtil.getMidnightTime(policy.optString("dl"));
                if (isPolicyExpired()) {
                    return;
                }
                this.enabled = true;
                JSONArray pageList = policy.optJSONArray("p");
                JSONArray eventList = policy.optJSONArray("e");
                JSONArray urlList = policy.optJSONArray("u");
                JSONArray codeList = policy.optJSONArray("r");
                JSONArray exceptionList = policy.optJSONArray("x");
                // The daily cap defaults to 20 and is held to at most 99, so the count fits the
                // two-digit slot of todayCount. There is no lower bound.
                this.maxDaysCount = policy.optInt("c", 20);
                if (this.maxDaysCount > 99) {
                    this.maxDaysCount = 99;
                }
                // A key that is missing or holds an empty array makes refreshSet return null,
                // which turns that filter off in isFiltered.
                this.pageFilters = refreshSet(this.pageFilters, pageList);
                this.eventFilters = refreshSet(this.eventFilters, eventList);
                this.urlFilters = refreshSet(this.urlFilters, urlList);
                this.codeFilters = refreshSet(this.codeFilters, codeList);
                this.exceptionFilters = refreshSet(this.exceptionFilters, exceptionList);
                OneTrackUtil.putPrefString("net_ad_monitor_config_data", admPolicy);
            }
        } catch (Exception e) {
            OneTrackUtil.logError("AdMExceptionControl", "parseAdmPolicy exception: " + e);
        }

    }

    /**
     * expiredTime and maxDaysCount are not reset. Null sets are skipped by isFiltered, and enabled
     * false makes trackCaughtException return early.
     */
    public final void clearPolicy() {
        OneTrackUtil.putPrefString("net_ad_monitor_config_data", "");
        this.pageFilters = null;
        this.eventFilters = null;
        this.urlFilters = null;
        this.codeFilters = null;
        this.exceptionFilters = null;
        this.enabled = false;
    }

    /**
     * Reuses the given set by clearing and refilling it, or creates one when it is null. Returns
     * null when the array is null or empty, or when reading an element throws; in that last case
     * the passed set may already have been cleared.
     */
    public static ConcurrentSkipListSet<String> refreshSet(ConcurrentSkipListSet<String> set, JSONArray array) {
        if (array != null && array.length() != 0) {
            try {
                if (set == null) {
                    set = new ConcurrentSkipListSet<>();
                }
                set.clear();
                for (int i = 0; i < array.length(); i++) {
                    set.add(array.getString(i));
                }
                return set;
            } catch (Exception e) {
                OneTrackUtil.logErrorWithThrowable("AdMExceptionControl", "refreshMemorySet: ", e);
            }
        }
        return null;
    }

    /**
     * Returns false only while a deadline is set and still in the future. Otherwise it clears the
     * whole policy before returning true, so calling it changes state.
     */
    public final boolean isPolicyExpired() {
        if(expiredTime != -1 && System.currentTimeMillis() < expiredTime) {
            return false;
        }
        OneTrackUtil.logDebug("AdMExceptionControl", "admPolicy is expiredTime :" + this.expiredTime);
        clearPolicy();
        return true;
    }

    /**
     * Returns true when the event must be dropped. Each filter set that is non-null and non-empty
     * must have at least one matching entry, while a null or empty set places no limit. URL
     * entries match as substrings of adEvent.url, codes match exactly or through an xx wildcard,
     * and exceptions match by simple class name.
     */
    public static boolean isFiltered(AdMonitorExceptionControl control, AdMonitorRecord adEvent, int code, Exception exc) {
        if (control.urlFilters != null && !control.urlFilters.isEmpty()) {
            boolean isMatchInUrl = false;
            Iterator<String> urlIterator = control.urlFilters.iterator();
            while (urlIterator.hasNext()) {
                String cloudUrl = urlIterator.next();
                if (adEvent.url.contains(cloudUrl)) {
                    isMatchInUrl = true;
                }
                OneTrackUtil.logDebug("AdMExceptionControl", "AdMUrl:" + adEvent.url + "，cloudUrl:" + cloudUrl + "，isMatchInUrl:" + isMatchInUrl);
            }
            if (!isMatchInUrl) {
                OneTrackUtil.logDebug("AdMExceptionControl", "is filter ,caught exception url no match");
                return true;
            }
        }
        if (control.codeFilters != null && !control.codeFilters.isEmpty()) {
            boolean isMatchInCode = false;
            Iterator<String> codeIterator = control.codeFilters.iterator();
            while (codeIterator.hasNext()) {
                String cloudCode = codeIterator.next();
                // "xx" in a cloud code stands for any two digits
                if (cloudCode.contains("xx")) {
                    // Pattern.matches needs the whole string to match. So "5xx" becomes 5\d{2},
                    // which accepts 503 but not 50 or 5031. Any other characters in the entry are
                    // read as regex syntax.
                    if (Pattern.matches(cloudCode.replace("xx", "\\d{2}"), String.valueOf(code))) {
                        isMatchInCode = true;
                    }
                } else if (cloudCode.equals(String.valueOf(code))) {
                    isMatchInCode = true;
                }
            }
            if (!isMatchInCode) {
                OneTrackUtil.logDebug("AdMExceptionControl", "is filter ,caught exception code no match,code is " + code);
                return true;
            }
        }
        if (control.exceptionFilters != null && !control.exceptionFilters.isEmpty()) {
            // When exception filters are configured, a null exception is always dropped. So is one
            // whose simple name is empty, such as an anonymous class.
            if (exc == null || TextUtils.isEmpty(exc.getClass().getSimpleName())) {
                OneTrackUtil.logDebug("AdMExceptionControl", "is filter ,caught exception type is null");
                return true;
            }
            boolean isMatchExceptionType = false;
            Iterator<String> exceptionIterator = control.exceptionFilters.iterator();
            while (true) {
                if (!exceptionIterator.hasNext()) {
                    break;
                }
                String cloudException = exceptionIterator.next();
                if (cloudException.equals(exc.getClass().getSimpleName())) {
                    isMatchExceptionType = true;
                }
                OneTrackUtil.logDebug("AdMExceptionControl", "AdMException:" + exc.getClass().getName() + "，cloudException:" + cloudException + "，isMatchExceptionType:" + isMatchExceptionType);
            }
            if (!isMatchExceptionType) {
                OneTrackUtil.logDebug("AdMExceptionControl", "is filter ,caught exception type no match");
                return true;
            }
        }
        return false;
    }

    /**
     * Filtering, the daily cap and the counter update run later on DbExecutor inside MonitorTask,
     * not on the caller's thread.
     */
    public final void trackCaughtException(AdMonitorRecord adEvent, int code, String method, Exception exc) {
        if (!this.enabled) {
            OneTrackUtil.logDebug("AdMExceptionControl", "OpenCaughtAdMException is false");
            return;
        }
        if (DisableFlags.isInternationalBuild()) {
            OneTrackUtil.logDebug("AdMExceptionControl", "trackAdMCaughtExceptionEvent isInternational return");
        } else if (adEvent == null || !OneTrackUtil.isValidString(adEvent.url) || !OneTrackUtil.isValidString(adEvent.monitor)) {
            OneTrackUtil.logDebug("AdMExceptionControl", "caught exception return , monitor or url is null");
        } else {
            DbExecutor.post(new MonitorTask(this, adEvent, code, exc, method));
        }
    }

    /**
     * A todayCount of 0 means nothing has been recorded since the last reset. A count from another
     * day is reset to 0 and persisted, and the report is allowed; MonitorTask then starts the new
     * day at day*100+1.
     */
    public static boolean allowTodayCaught(AdMonitorExceptionControl control) {
        if (control.todayCount == 0) {
            OneTrackUtil.logDebug("AdMExceptionControl", "no caught data found, allowTodayCaught true");
            return true;
        }
        long todayMidnightTime = OneTrackUtil.getTodayMidnightTime();
        if (control.todayCount / 100 != todayMidnightTime) {
            OneTrackUtil.logDebug("AdMExceptionControl", "today no caught , allowTodayCaught true");
            control.todayCount = 0L;
            OneTrackUtil.initPrefs();
            OneTrackUtil.putPrefLong("ad_m_caught_exception_day_count", 0L);
            return true;
        }
        // Example: with day value D and todayCount D*100+20, caughtToday is 20. Under the default
        // cap of 20 the check fails, and reporting stops for the day.
        long caughtToday = control.todayCount - (100 * todayMidnightTime);
        if (caughtToday < control.maxDaysCount) {
            OneTrackUtil.logDebug("AdMExceptionControl", "today allow caught ,mDaysMaxCount :" + control.maxDaysCount + ", todayCount:" + caughtToday);
            return true;
        }
        OneTrackUtil.logDebug("AdMExceptionControl", "today not allow caught ,mDaysMaxCount :" + control.maxDaysCount + ", todayCount:" + caughtToday);
        return false;
    }

}
