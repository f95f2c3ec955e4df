/*
 * Static helpers shared by an analytics SDK, grouped by concern: gated logging, calendar
 * arithmetic, crash diagnostics, JSON and map conversion, a lazily opened preferences store, and
 * Java serialization. Logging goes through logWithLevel only when logEnabled is true, and
 * updateDebugSwitch sets that flag from system properties read by getSystemProperty. The crash
 * helpers build text from /proc files, the open descriptor list and logcat output, and pull a
 * one-line reason out of a finished crash log. The preference accessors all call initPrefs first,
 * which opens one SharedPreferences file and keeps a single shared editor. Most helpers catch
 * their own exceptions and fall back to an empty, null, -1 or false result.
 */
package app.log;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Debug;
import android.os.UserManager;
import android.system.Os;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.ai.format.TextHelper;
import app.context.AppUtil;
import app.filter.FdFileFilter;
import app.model.AppInfo;
import app.util.Base64Util;

public abstract class OneTrackUtil {
    /**
     * Opened once by initPrefs; read only after initPrefs has run.
     */
    public static SharedPreferences prefs;
    /**
     * Shared editor used by every put helper; volatile so that a thread seeing it non-null also
     * sees prefs, which is assigned before it.
     */
    public static volatile SharedPreferences.Editor prefsEditor;
    /**
     * Cached result of getProcessName; stays null until a read of cmdline succeeds.
     */
    public static String processName;
    // 预置寻找su文件的路径
    public static final String[] rootPaths = {"/data/local/su",
            "/data/local/bin/su",
            "/data/local/xbin/su",
            "/system/xbin/su",
            "/system/bin/su",
            "/system/bin/.ext/su",
            "/system/bin/failsafe/su",
            "/system/sd/xbin/su",
            "/system/usr/we-need-root/su",
            "/sbin/su",
            "/su/bin/su"};

    /**
     * Gate checked by every tagged log helper in this class; updateDebugSwitch copies
     * logDebugProperty into it.
     */
    public static boolean logEnabled = false;
    public static boolean debugMode = false;
    public static boolean testEnabled = false;
    public static boolean logDebugProperty = false;
    public static boolean quickUploadEnabled = false;
    public static boolean testProperty = false;
    public static Boolean cachedFlag;

    /**
     * Prefixes the caller's tag so that all SDK log lines share one searchable tag prefix.
     */
    public static String buildTag(String tag) {
        return TextHelper.appendString("OneTrack-Api-", tag);
    }

    /**
     * Priority 0 maps to Log.e in logWithLevel, which also splits long messages.
     */
    public static void logError(String tag, String content) {
        if (logEnabled) {
            logWithLevel(0, buildTag(tag), content);
        }
    }

    /**
     * Calls Log.e directly rather than logWithLevel, so the message is not split into chunks, but
     * the throwable's stack trace is kept.
     */
    public static void logErrorWithThrowable(String tag, String msg, Throwable tr) {
        if (logEnabled) {
            Log.e(buildTag(tag), msg, tr);
        }
    }

    public static void logWarn(String tag, String content) {
        if (logEnabled) {
            logWithLevel(1, buildTag(tag), content);
        }
    }

    public static void logInfo(String tag, String content) {
        if (logEnabled) {
            logWithLevel(2, buildTag(tag), content);
        }
    }

    public static void logDebug(String tag, String content) {
        if (logEnabled) {
            logWithLevel(3, buildTag(tag), content);
        }
    }

    public static void logDebugWithThrowable(String tag, String msg, Throwable tr) {
        if (logEnabled) {
            Log.d(buildTag(tag), msg, tr);
        }
    }

    /**
     * Each of the three flags becomes true only when its debug property equals this app's package
     * name exactly; an unset property reads as "" from getSystemProperty, so the flag stays false.
     * If an exception is thrown partway, the flags set before it keep their new values and later
     * ones keep their old ones.
     */
    public static void updateDebugSwitch() {
        try {
            String packageName = AppUtil.packageName;
            String logProperty = getSystemProperty("debug.onetrack.log");
            logDebugProperty = !TextUtils.isEmpty(logProperty) && !TextUtils.isEmpty(packageName)
                    && TextUtils.equals(packageName, logProperty);
            String uploadProperty = getSystemProperty("debug.onetrack.upload");
            quickUploadEnabled = !TextUtils.isEmpty(uploadProperty) && !TextUtils.isEmpty(packageName)
                    && TextUtils.equals(packageName, uploadProperty);
            String testProp = getSystemProperty("debug.onetrack.test");
            testProperty = !TextUtils.isEmpty(testProp) && !TextUtils.isEmpty(packageName)
                    && TextUtils.equals(packageName, testProp);
            // Logging follows the property alone; no other switch is combined into it here.
            logEnabled = logDebugProperty;
            Log.d("OneTrackSdk",
                    "updateDebugSwitch sEnable: " + logEnabled + " sDebugMode：false sDebugProperty：" + logDebugProperty);
            testEnabled = testProperty;
            Log.d("OneTrackSdk",
                    "updateTestSwitch sTestEnable: " + testEnabled + " sTestMode：false sTestProperty：" + testProperty);
        } catch (Exception e) {
            TextHelper.logSdkError(e, new StringBuilder("LogUtil static initializer: "), "OneTrackSdk");
        }
        Log.d("OneTrackSdk", "log on: " + logDebugProperty + ", quick upload on: " + quickUploadEnabled);
    }

    /**
     * Uses the default time zone, so the result is local 00:00:00.000 of the current day.
     */
    public static long getTodayMidnightTime() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * Calendar is lenient by default, so a day-of-year of zero or less rolls back into the
     * previous year; for example on day 3, setting day -4 gives a late-December day of the prior
     * year.
     */
    public static long getMidnightSevenDaysAgo() {
        // 七天前的0点0分
        Calendar instance;
        try {
            // An unknown zone ID yields GMT instead of an exception; the catch covers failures
            // inside DisableFlags.getTimeZone itself and falls back to the default zone.
            instance = Calendar.getInstance(TimeZone.getTimeZone(DisableFlags.getTimeZone()));
        } catch (Exception ex) {
            instance = Calendar.getInstance();
        }

        long timeInDays = instance.get(Calendar.DAY_OF_YEAR);

        instance.set(Calendar.DAY_OF_YEAR, (int) timeInDays - 7);
        instance.set(Calendar.HOUR_OF_DAY, 0);
        instance.set(Calendar.MINUTE, 0);
        instance.set(Calendar.SECOND, 0);
        instance.set(Calendar.MILLISECOND, 0);
        return instance.getTimeInMillis();
    }

    /**
     * Accepts only ASCII letters, digits and underscores, with no leading digit, and rejects the
     * reserved prefixes "onetrack_" and "ot_" case-insensitively. For example "Click_1" passes,
     * while "2abc", "a-b" and "OT_x" fail.
     */
    public static boolean isValidEventName(String eventName) {
        if (eventName == null || eventName.isEmpty()) {
            return false;
        }
        char[] chars = eventName.toCharArray();
        int count = 0;
        while (count < chars.length) {
            char a = chars[count];
            if (count == 0 && Character.isDigit(a)) {
                return false;
            }
            // Character.isDigit also accepts non-ASCII digits, so those pass this check for every
            // position after the first.
            if (a != '_' && !Character.isDigit(a) && (a < 'a' || a > 'z') && (a < 'A' || a > 'Z')) {
                return false;
            }
            count++;
        }

        String str = eventName.toLowerCase();
        return !str.startsWith("onetrack_") && !str.startsWith("ot_");
    }

    /**
     * Tests the half-open range [local midnight today, midnight plus 24 hours) in the default time
     * zone; a value exactly at the next midnight counts as tomorrow.
     */
    public static boolean isInToday(long create_time) {
        logDebug("TimeUtil", "inTodayClientTime,current ts :" + System.currentTimeMillis());
        // 获取当前时间
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        // 获取今天零点时间
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        long startTime = calendar.getTimeInMillis();
        long endTime = calendar.getTimeInMillis() + 24 * 60 * 60 * 1000;
        logDebug("TimeUtil", "[start]:" + startTime + "\n[end]:" + endTime + "duration" + (endTime - startTime - 86400000L));
        boolean bool = startTime <= create_time && create_time < endTime;
        logDebug("TimeUtil", "is in today:" + bool);
        return bool;
    }

    /**
     * Matches the two monitor event names case-insensitively. Both start with "ot_", which
     * isValidEventName rejects, so these names cannot come from user event names that pass that
     * check.
     */
    public static boolean isMonitorEvent(String eventName) {
        if (TextUtils.isEmpty(eventName)) {
            return false;
        }
        eventName = eventName.toLowerCase();
        return "ot_monitor".equals(eventName) || "ot_failed".equals(eventName);
    }

    /**
     * Falls back to "unknown" when the package lookup throws or the version name is empty.
     */
    public static String getAppVersionName(Context context) {
        String versionName = null;
        try {
            versionName = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0)
                    .versionName;
        } catch (Exception e) {

        }
        return TextUtils.isEmpty(versionName) ? "unknown" : versionName;
    }

    // priority: 0 error, 1 warn, 2 info, 3 debug, 4 verbose
    public static void logWithLevel(int priority, String tag, String content) {
        // An empty string enters the loop once with start equal to end, so nothing is logged; a
        // priority outside 0 to 4 also logs nothing.
        if (content == null) {
            return;
        }
        int maxLogSize = 3000;
        // Splits content into 3000-character chunks; the loop runs length/3000 + 1 times. For 7000
        // characters it logs 0-3000, 3000-6000 and 6000-7000; for exactly 6000 the third pass has
        // start equal to end and is skipped.
        for (int i = 0; i <= content.length() / maxLogSize; i++) {
            int start = i * maxLogSize;
            int end = (i + 1) * maxLogSize;
            end = end > content.length() ? content.length() : end;
            if (start < end) {
                String message = content.substring(start, end);
                switch (priority) {
                    case 0:
                        Log.e(tag, message);
                        break;
                    case 1:
                        Log.w(tag, message);
                        break;
                    case 2:
                        Log.i(tag, message);
                        break;
                    case 3:
                        Log.d(tag, message);
                        break;
                    case 4:
                        Log.v(tag, message);
                        break;
                }
            }
        }
    }

    /**
     * Treats the literal text "null" as missing, besides null and empty.
     */
    public static boolean isValidString(String text) {
        return (text != null &&
                text.length() != 0
                && !text.equals("")
                && !text.equals("null"));
    }

    /**
     * Copies until end of stream in 4 KB reads and leaves the stream open; the caller closes it.
     */
    public static byte[] readStream(InputStream inputStream) throws IOException {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byte[] buff = new byte[1024 * 4];
        int length;
        while (-1 != (length = inputStream.read(buff))) {
            byteArrayOutputStream.write(buff, 0, length);
        }
        return byteArrayOutputStream.toByteArray();
    }

    /**
     * Calendar numbers Sunday 1 through Saturday 7; this remaps to Monday 1 through Sunday 7, so
     * Monday (2) becomes 1 and Sunday (1) becomes 7. Both this and getDayOfMonth use a fixed UTC+8
     * zone and return -1 only if an exception is thrown.
     */
    public static int getDayOfWeek() {
        try {
            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("Asia/Shanghai"));
            int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
            //sunday为7，monday为1
            if (dayOfWeek == Calendar.SUNDAY) {
                dayOfWeek = 7;
            } else {
                dayOfWeek -= 1;
            }
            return dayOfWeek;
        } catch (Exception e) {
            logWarn("TimeUtil", "getDayOfWeek error: " + e.getMessage());
        }
        return -1;
    }

    public static int getDayOfMonth() {
        try {
            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("Asia/Shanghai"));
            return calendar.get(Calendar.DAY_OF_MONTH);
        } catch (Exception e) {
            logWarn("TimeUtil", "getDayOfMonth error: " + e.getMessage());
        }
        return -1;
    }

    /**
     * Returns the date that lies day days before today as an eight-digit int in yyyyMMdd form,
     * computed in the zone from DisableFlags; 0 gives today, 1 yesterday and a negative value a
     * future day. It returns -1 only if formatting or parsing fails.
     */
    public static int getDateStringOffset(int day) {
        // 偏移的时间
        Calendar instance;
        try {
            instance = Calendar.getInstance(TimeZone.getTimeZone(DisableFlags.getTimeZone()));
        } catch (Exception ex) {
            instance = Calendar.getInstance();
        }
        long timeInDays = instance.get(Calendar.DAY_OF_YEAR);
        // Lenient Calendar rolls an out-of-range day-of-year into the adjacent year, as in
        // getMidnightSevenDaysAgo.
        instance.set(Calendar.DAY_OF_YEAR, (int) timeInDays - day);
        instance.set(Calendar.HOUR_OF_DAY, 0);
        instance.set(Calendar.MINUTE, 0);
        instance.set(Calendar.SECOND, 0);
        instance.set(Calendar.MILLISECOND, 0);

        int date = -1;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        // The formatter must use the calendar's zone, or the day could shift when the default zone
        // differs.
        sdf.setTimeZone(instance.getTimeZone());
        try {
            String format = sdf.format(instance.getTime());
            date = Integer.parseInt(format);
        } catch (Exception e) {
            TextHelper.logExceptionMessage(e, new StringBuilder("getDate error: "), "TimeUtil");
        }
        return date;
    }

    /**
     * 当前时间的格式化时间戳，格式化失败时返回去掉横线的随机UUID
     */
    public static String getFormatTimeStamp() {
        String result = "";
        try {
            // Produces 17 digits from year down to milliseconds in the default zone; two calls
            // within the same millisecond give equal results.
            result = new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.getDefault())
                    .format(new Date());
        } catch (Exception e) {
            logWarn("TimeUtil", "getFormatTimeStamp error: " + e.getMessage());
        }
        // The fallback is a random UUID with its four hyphens removed, leaving 32 hex characters.
        if (TextUtils.isEmpty(result)) {
            String zeroTime = UUID.randomUUID().toString();
            result = zeroTime.replace("-", "");
        }
        return result;
    }

    /**
     * 根据指定的日期（东八区）获取第二天0点的时间戳
     *
     * @param ts_string 日期 yyyy-MM-dd
     * @return 第二天0点的时间戳，解析失败返回-1
     */
    public static long getMidnightTime(String ts_string) {
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        try {
            // DateFormat.parse(String) can stop before the end of the text, so trailing characters
            // after a valid yyyy-MM-dd prefix are ignored.
            long ts = dateFormat.parse(ts_string).getTime();
            // 返回时间戳24点的时间戳，即第二天0点时间戳
            return ts + 24 * 60 * 60 * 1000;
        } catch (ParseException e) {
            logWarn("TimeUtil", "getMidnightTime error: " + e.getMessage());
        }
        return -1L;
    }

    /**
     * Compares year, month and day of month in a fixed GMT+8 zone, not the device zone.
     */
    public static boolean isSameDay(long ts) {
        Calendar curCal = Calendar.getInstance(TimeZone.getTimeZone("GMT+8"));
        Calendar targetCal = Calendar.getInstance(TimeZone.getTimeZone("GMT+8"));
        targetCal.setTimeInMillis(ts);
        return targetCal.get(Calendar.YEAR) == curCal.get(Calendar.YEAR)
                && targetCal.get(Calendar.MONTH) == curCal.get(Calendar.MONTH)
                && targetCal.get(Calendar.DATE) == curCal.get(Calendar.DATE);
    }

    /**
     * Concatenates three /proc sections, each read by readFileContent, then a table of
     * Debug.MemoryInfo summary statistics. If the Debug part throws, the /proc text and the rows
     * appended so far are still returned.
     */
    public static String getMemoryInfo() {
        StringBuilder mi = new StringBuilder();
        mi.append("memory info:\n");
        mi.append(" System Summary (From: /proc/meminfo)\n");
        mi.append(readFileContent("/proc/meminfo"));
        mi.append("-\n");
        mi.append(" Process Status (From: /proc/PID/status)\n");
        mi.append(readFileContent("/proc/self/status"));
        mi.append("-\n");
        mi.append(" Process Limits (From: /proc/PID/limits)\n");
        mi.append(readFileContent("/proc/self/limits"));
        mi.append("-\n");

        StringBuilder mi2 = new StringBuilder();
        mi2.append(" Process Summary (From: android.os.Debug.MemoryInfo)\n");
        // Right-aligns labels to 21 columns and values to 8, with Locale.US so the layout does not
        // depend on the device language.
        mi2.append(String.format(Locale.US,"%21s %8s\n", "", "Pss(KB)"));
        mi2.append(String.format(Locale.US,"%21s %8s\n", "", "------"));
        try {
            Debug.MemoryInfo memInfo = new Debug.MemoryInfo();
            Debug.getMemoryInfo(memInfo);
            // getMemoryStat takes summary keys and returns each value as a string in kilobytes,
            // per the column header.
            mi2.append(String.format(Locale.US,"%21s %8s\n", "Java Heap:", memInfo.getMemoryStat("summary.java-heap")));
            mi2.append(String.format(Locale.US,"%21s %8s\n", "Native Heap:", memInfo.getMemoryStat("summary.native-heap")));
            mi2.append(String.format(Locale.US,"%21s %8s\n", "Code:", memInfo.getMemoryStat("summary.code")));
            mi2.append(String.format(Locale.US,"%21s %8s\n", "Stack:", memInfo.getMemoryStat("summary.stack")));
            mi2.append(String.format(Locale.US,"%21s %8s\n", "Graphics:", memInfo.getMemoryStat("summary.graphics")));
            mi2.append(String.format(Locale.US,"%21s %8s\n", "Private Other:", memInfo.getMemoryStat("summary.private-other")));
            mi2.append(String.format(Locale.US,"%21s %8s\n", "System:", memInfo.getMemoryStat("summary.system")));
            mi2.append(String.format(Locale.US,"%21s %8s %21s %8s\n", "TOTAL:", memInfo.getMemoryStat("summary.total-pss"), "TOTAL SWAP:", memInfo.getMemoryStat("summary.total-swap")));
        } catch (Exception e) {
            logErrorWithThrowable("CrashUtil", "CrashUtil getProcessMemoryInfo failed", e);
        }
        mi.append(mi2.toString());
        mi.append("\n");
        return mi.toString();
    }

    // 存储一定数量文件描述符信息
    static final int mMaxOpenFdCount = 1024;
    /**
     * Lists each entry of /proc/self/fd accepted by FdFileFilter with the target its symbolic link
     * points to, or "???" when readlink fails or returns an empty string. The whole listing is
     * skipped silently if listing the directory throws or returns null.
     */
    public static String getOpenFilesInfo() {
        StringBuilder result = new StringBuilder();
        result.append("open files:\n");

        // list the /proc/self/fd directory, and attempt to retrieve the symbolic name which the process used to open
        // each file via OS.readlink
        try {
            File[] fds;
            FileFilter filter = new FdFileFilter(1);
            File fdDir = new File("/proc/self/fd");
            fds = fdDir.listFiles(filter);

            if (null != fds) {
                int count = 0;

                for (File fd : fds) {
                    String symbolicName = null;
                    try {
                        symbolicName = Os.readlink(fd.getAbsolutePath());
                    } catch (Exception e) {

                    }

                    result.append("    fd ");
                    result.append(fd.getName());
                    result.append(": ");
                    result.append(TextUtils.isEmpty(symbolicName) ? "???" : symbolicName.trim());
                    result.append('\n');
                    count++;
                    // The check runs after the increment, so up to 1025 entries are written before
                    // the loop stops.
                    if (count > mMaxOpenFdCount) {
                        break;
                    }
                }
                // The ellipsis line and the total count use the full array length, not the number
                // of entries written.
                if (fds.length > mMaxOpenFdCount) {
                    result.append("    ......\n");
                }
                result.append("    (number of FDs: ");
                result.append(fds.length);
                result.append(")\n");
            }
        } catch (Exception e) {

        }

        result.append('\n');
        return result.toString();
    }

    /**
     * Trims each line, drops blank lines and indents the rest by two spaces; on failure it returns
     * whatever was read before the error, which may be empty.
     */
    public static String readFileContent(String filePath) {
        StringBuilder stringBuilder = new StringBuilder();
        BufferedReader bufferReader = null;
        try {
            String each;
            bufferReader = new BufferedReader(new FileReader(filePath));
            while (null != (each = bufferReader.readLine())) {
                each = each.trim();
                if (each.length() > 0) {
                    stringBuilder.append("  ").append(each).append("\n");
                }
            }
        } catch (Exception e) {
            String logStr = "CrashUtil getInfo(" + filePath + ") failed";
            if (logEnabled) {
                Log.w(buildTag("CrashUtil"), logStr, e);
            }
        } finally {
            if (null != bufferReader) {
                try {
                    bufferReader.close();
                } catch (Exception e) {

                }
            }
        }
        return stringBuilder.toString();
    }

    /*
     * @param lineCount    main log line count
     */
    public static String getLogcat(int lineCount, int systemEntryLineCount, int logEventLineCount) {
        int pid = android.os.Process.myPid();
        StringBuilder logcatInfo = new StringBuilder();
        logcatInfo.append("logcat:\n");
        if (lineCount > 0) {//debug
            appendLogcat(pid, logcatInfo, MAIN_STRING, lineCount, DEBUG_LEVEL);
        }
        if (systemEntryLineCount > 0) {//warn
            appendLogcat(pid, logcatInfo, SYSTEM_STRING, systemEntryLineCount, WARN_LEVEL);
        }
        if (logEventLineCount > 0) {//info
            appendLogcat(pid, logcatInfo, EVENTS_STRING, logEventLineCount, INFO_LEVEL);
        }
        logcatInfo.append("\n");
        return logcatInfo.toString();
    }

    static final String MAIN_STRING = "main";
    static final String SYSTEM_STRING = "system";
    static final String EVENTS_STRING = "events";
    static final char DEBUG_LEVEL = 'D';
    static final char WARN_LEVEL = 'W';
    static final char INFO_LEVEL = 'I';

    /**
     * Runs logcat in dump mode, so the process exits after printing and the read loop reaches end
     * of stream. For main with 100 lines and pid 1234 the command is "/system/bin/logcat -b main
     * -d -v threadtime -t 100 --pid 1234 *:D".
     */
    public static void appendLogcat(int pid, StringBuilder result, String type, int lineCount, char level) {
        String pidStr = Integer.toString(pid);
        List<String> command = new ArrayList<String>();
        command.add("/system/bin/logcat");
        command.add("-b");
        command.add(type);
        command.add("-d");
        command.add("-v");
        command.add("threadtime");
        command.add("-t");
        command.add(Integer.toString(lineCount));
        command.add("--pid");
        command.add(pidStr);
        command.add("*:" + level);
        Object[] commandLines = command.toArray();
        // The header with the full command is written before the process starts, so it appears
        // even when the command fails.
        result.append("--------- tail end of log ");
        result.append(type);
        result.append(" (");
        result.append(TextUtils.join(" ", commandLines));
        result.append(")\n");
        BufferedReader reader = null;
        try {
            ProcessBuilder pb = new ProcessBuilder();
            pb.command(command);
            Process logcatProc = pb.start();
            reader = new BufferedReader(new InputStreamReader(logcatProc.getInputStream()));

            String each;
            while (null != ((each = reader.readLine()))) {
                result.append(each).append("\n");
            }
        } catch (Exception e) {
            logErrorWithThrowable("CrashUtil", "CrashUtil run logcat command failed", e);
        } finally {
            if (null != reader) {
                try {
                    reader.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Returns the single line that follows the "java stacktrace:" marker line. For "...\njava
     * stacktrace:\njava.lang.NullPointerException: x\n\tat ..." it returns
     * "java.lang.NullPointerException: x". It returns "" if the marker or a closing newline is
     * missing, and also for a null log, whose NullPointerException is caught.
     */
    public static String getJavaErrorReason(String errorLog) {
        String errorReason = "";
        try {
            String tag = "\njava stacktrace:\n";
            int startIndex = errorLog.indexOf(tag);
            if (startIndex != -1) {
                startIndex += tag.length();
                int endIndex = errorLog.indexOf("\n", startIndex);
                if (endIndex != -1) {
                    errorReason = errorLog.substring(startIndex, endIndex);
                    logDebug("CrashUtil", "getErrorReasonForJava->reason: " + "\n" + errorReason);
                }
            }
        } catch (Exception e) {
            logErrorWithThrowable("CrashUtil", "getErrorReasonForJava error, e: ", e);
        }
        return errorReason;
    }


    /**
     * Takes the block between the "backtrace:" line and the next blank line, and returns the first
     * frame line's text from its first "(" onward. For example "#00 pc 0001 /lib/x.so (func+12)"
     * gives "(func+12)". It returns "" when no frame contains "(".
     */
    public static String getNativeErrorReason(String errorLog) {
        String errorReason = "";
        try {
            String tag = "\nbacktrace:\n";
            int startIndex = errorLog.indexOf(tag);
            if (startIndex != -1) {
                startIndex = startIndex + tag.length();
                int endIndex = errorLog.indexOf("\n\n", startIndex);
                if (endIndex != -1) {
                    String reason = errorLog.substring(startIndex, endIndex);
                    if (!TextUtils.isEmpty(reason.trim())) {
                        String[] stackArr = reason.split("\n");
                        if (null != stackArr && stackArr.length > 0) {
                            for (String stack : stackArr) {
                                int start = stack.indexOf("(");
                                if (start != -1) {
                                    errorReason = stack.substring(start);
                                    logDebug("CrashUtil", "getErrorReasonForNative->errorReason: " + errorReason);
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            logErrorWithThrowable("CrashUtil", "getErrorReasonForNative error, e: ", e);
        }
        return errorReason;
    }

    /**
     * cmdline separates arguments with NUL characters; readLine reads up to a newline, and trim
     * removes leading and trailing characters at or below U+0020, NUL included. A null or empty
     * name is not cached, so the next call reads the file again.
     */
    public static String getProcessName() {
        if (!TextUtils.isEmpty(processName)) {
            return processName;
        }
        BufferedReader cmdlineReader = null;
        try {
            cmdlineReader = new BufferedReader(new FileReader("/proc/" + android.os.Process.myPid() + "/cmdline"));
            String processName = cmdlineReader.readLine();
            if (TextUtils.isEmpty(processName)) {
                return null;
            }

            processName = processName.trim();
            if (TextUtils.isEmpty(processName)) {
                return null;
            }
            OneTrackUtil.processName = processName;
            return processName;
        } catch (Exception e) {
            logErrorWithThrowable("ProcessUtil", "getProcessName error, ", e);
        } finally {
            closeQuietly(cmdlineReader);
        }
        return null;
    }

    /**
     * This and the next two helpers ignore null, and log and swallow any exception, so they can be
     * called unconditionally in finally blocks.
     */
    public static void closeCursor(Cursor cursor) {
        try {
            if (null != cursor) {
                cursor.close();
            }
        } catch (Exception e) {
            Log.e("onetrack", "closeSafely e", e);
        }
    }

    public static void closeConnection(HttpURLConnection connection) {
        try {
            if (null != connection) {
                connection.disconnect();
            }
        } catch (Exception e) {
            Log.e("onetrack", "close e", e);
        }
    }

    public static void closeQuietly(Closeable closeable) {
        try {
            if (null != closeable) {
                closeable.close();
            }
        } catch (Exception e) {
            Log.e("onetrack", "closeQuietly e", e);
        }
    }

    /**
     * Catches Throwable, so a null database or a call with no active transaction is logged instead
     * of thrown.
     */
    public static void endTransactionSafely(SQLiteDatabase db) {
        try {
            db.endTransaction();
        } catch (Throwable throwable) {
            Log.e(buildTag("onetrack"), "endTransactionSafely e: ", throwable);
        }
    }

    /**
     * Returns false when the user service is unavailable or the call throws, which callers cannot
     * tell apart from a locked user.
     */
    public static boolean isUserUnlocked(Context context) {
        boolean userUnlocked = false;
        try {
            UserManager userManager = (UserManager) context.getSystemService(Context.USER_SERVICE);
            if (userManager != null) {
                userUnlocked = userManager.isUserUnlocked();
            }
        } catch (Exception e) {
            logDebug("FbeUtil", "isUserUnlocked Exception: " + e.getMessage());
        }
        return userUnlocked;
    }

    /**
     * Returns a fixed-size list backed by the split array, or null for empty input. String.split
     * drops trailing empty strings: "a,b," gives [a, b], ",a" gives ["", a], and "," yields an
     * empty array, so it returns null.
     */
    public static List stringToList(String paramValue) {
        if (!TextUtils.isEmpty(paramValue)) {
            try {
                String[] strArray = paramValue.split(",");
                if (strArray != null && strArray.length > 0) {
                    return Arrays.asList(strArray);
                }
            } catch (Exception e) {
                TextHelper.logExceptionMessage(e, new StringBuilder("StringToList error: "), "e1.f");
            }
        }
        return null;
    }

    /**
     * Returns the union of both comma-separated lists, with duplicates collapsed; for "a,b" and
     * "b,c" the set is {a, b, c}. It returns an empty set when both inputs are empty.
     */
    public static HashSet mergeToSet(String left, String right) {
        HashSet mergedSet = new HashSet();
        try {
            String[] leftItems = TextUtils.isEmpty(left) ? null : left.split(",");
            if (leftItems != null && leftItems.length > 0) {
                mergedSet.addAll(Arrays.asList(leftItems));
            }
            String[] rightItems = TextUtils.isEmpty(right) ? null : right.split(",");
            if (rightItems != null && rightItems.length > 0) {
                mergedSet.addAll(Arrays.asList(rightItems));
                return mergedSet;
            }
        } catch (Exception e) {
            TextHelper.logExceptionMessage(e, new StringBuilder("mergeParams error: "), "e1.f");
        }
        return mergedSet;
    }

    /**
     * Accepts Boolean, String and finite Numbers only; null, Character, NaN and infinities are
     * rejected.
     */
    public static boolean isValidJsonValue(Object value) {
        if (value instanceof Boolean || value instanceof String) {
            return true;
        }
        if (value instanceof Number) {
            Number number = (Number) value;
            return !Double.isInfinite(number.doubleValue()) && !Double.isNaN(number.doubleValue());
        }
        return false;
    }

    /**
     * Every value is stored as its optString form, so nested objects and arrays become their JSON
     * text rather than maps or lists. Invalid JSON yields the entries read before the error, or an
     * empty map.
     */
    public static HashMap jsonToMap(String jsonStr) {
        if (TextUtils.isEmpty(jsonStr)) {
            return new HashMap();
        }
        HashMap hashMap = new HashMap();
        try {
            JSONObject jsonObject = new JSONObject(jsonStr);
            Iterator iter = jsonObject.keys();
            while (iter.hasNext()) {
                String key = (String) iter.next();
                hashMap.put(key, jsonObject.optString(key));
            }
        } catch (Exception e) {
            TextHelper.logExceptionMessage(e, new StringBuilder("json to map error:"), "DataConvertUtil");
        }
        return hashMap;
    }

    /**
     * Recurses through jsonArrayToList for arrays, so nested structures become HashMap and
     * ArrayList trees. Any exception discards the partly built map and returns an empty one; a
     * null argument ends up the same way.
     */
    public static HashMap jsonObjectToMap(JSONObject mapJson) {
        HashMap map = new HashMap();
        try {
            Iterator iterator = mapJson.keys();
            while (iterator.hasNext()) {
                String next = (String) iterator.next();
                Object value = mapJson.opt(next);
                if (value == null) {
                    map.put(next, null);
                } else if (value instanceof JSONObject) {
                    map.put(next, jsonObjectToMap((JSONObject) value));
                } else if (value instanceof JSONArray) {
                    map.put(next, jsonArrayToList((JSONArray) value));
                } else {
                    map.put(next, value);
                }
            }
        } catch (Exception e) {
            logError("ParamUtil", "jsonObjectToMap error:" + e.toString());
            map = new HashMap();
        }
        return map;
    }

    /**
     * Keeps simple values and flattens each Map to its String-keyed simple entries, dropping a map
     * with none and dropping nested lists and nulls. For [1, "a", {k=1, 2=x}, [3]] the result is
     * [1, "a", {"k":1}].
     */
    public static JSONArray listToJsonArray(List paramValue) throws JSONException {
        if (paramValue == null) {
            return null;
        }
        JSONArray jsonArray = new JSONArray();
        for (Object elem : paramValue) {
            // 简单数据类型直接放入；Map 只保留键为字符串、值为简单数据类型的项
            if (isValidJsonValue(elem)) {
                jsonArray.put(elem);
            } else if (elem instanceof Map) {
                JSONObject jsonObject = new JSONObject();
                Map map = (Map) elem;
                boolean legalDataInArray = false;
                for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
                    Object key = entry.getKey();
                    Object valueItem = entry.getValue();
                    if (key instanceof String && isValidJsonValue(valueItem)) {
                        jsonObject.put((String) key, valueItem);
                        legalDataInArray = true;
                    }
                }
                if (legalDataInArray) {
                    jsonArray.put(jsonObject);
                }
            }
        }
        return jsonArray;
    }

    /**
     * Mirrors jsonObjectToMap: an exception discards the whole list and returns an empty one.
     */
    public static ArrayList jsonArrayToList(JSONArray jsonArray) {
        ArrayList arrayList = new ArrayList();
        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                Object item = jsonArray.opt(i);
                if (item == null) {
                    arrayList.add(null);
                } else if (item instanceof JSONObject) {
                    arrayList.add(jsonObjectToMap((JSONObject) item));
                } else if (item instanceof JSONArray) {
                    arrayList.add(jsonArrayToList((JSONArray) item));
                } else {
                    arrayList.add(item);
                }
            }
        } catch (Exception e) {
            logError("ParamUtil", "jsonArrayToList error:" + e.toString());
            arrayList = new ArrayList();
        }
        return arrayList;
    }

    @SuppressWarnings("unchecked")
    public static JSONObject mapToJsonObject(Map paramValue, boolean nested) {
        JSONObject jsonObject = new JSONObject();
        if (paramValue != null) {
            try {
                Set set = paramValue.entrySet();
                Iterator iterator = set.iterator();
                while (iterator.hasNext()) {
                    Map.Entry entry = (Map.Entry) iterator.next();
                    String paramName = (String) entry.getKey();
                    Object paramVal = entry.getValue();
                    // 复杂数据类型不会放入结果
                    if (nested ? (isValidJsonValue(paramVal) || paramVal instanceof List) : isValidJsonValue(paramVal)) {
                        if (isValidJsonValue(paramVal)) {
                            jsonObject.put(paramName, paramVal);
                        } else if (paramVal instanceof List) {
                            jsonObject.put(paramName, listToJsonArray((List) paramVal));
                        }
                    } else {
                        if (logEnabled) {
                            logError("ParamUtil", "key is " + (String) entry.getKey() + ", the param value is invalid，please change the parameter type to string ,numeric, boolean！");
                        }
                    }
                }
            } catch (Exception e) {
                TextHelper.logExceptionMessage(e, new StringBuilder("checkParam error:"), "ParamUtil");
            }
        }
        return jsonObject;
    }

    /**
     * Every accessor calls initPrefs first; a missing key reads as 0 or "".
     */
    public static long getPrefLong(String paramName) {
        initPrefs();
        return prefs.getLong(paramName, 0L);
    }

    public static void putPrefLong(String paramName, long paramValue) {
        initPrefs();
        // apply writes to disk asynchronously, and the editor is shared, so concurrent put helpers
        // commit through the same editor.
        prefsEditor.putLong(paramName, paramValue).apply();
    }

    public static String getPrefString(String paramName) {
        initPrefs();
        return prefs.getString(paramName, "");
    }

    public static void putPrefString(String paramName, String paramValue) {
        initPrefs();
        prefsEditor.putString(paramName, paramValue).apply();
    }

    /**
     * One long per ticket id, stored under that fixed prefix plus the id.
     */
    public static void saveRemoteMonitorTicket(String ticketId, long param) {
        putPrefLong("get_remote_monitor_config_ticket_" + ticketId, param);
    }

    /**
     * Double-checked initialization: the fast path reads only the volatile editor, and the lock
     * ensures the preference file is opened and the editor created once.
     */
    public static void initPrefs() {
        if (prefsEditor != null) {
            return;
        }
        synchronized (OneTrackUtil.class) {
            if (prefsEditor == null) {
                prefs = AppUtil.getSafeContext().getSharedPreferences("one_track_pref",
                        Context.MODE_PRIVATE);
                prefsEditor = prefs.edit();
            }
        }
    }

    /**
     * Stores the id and its last-use time with two separate applies, so the pair is not written
     * atomically.
     */
    public static void saveInstanceId(String paramValue) {
        putPrefString("pref_instance_id", paramValue);
        putPrefLong("pref_instance_id_last_use_time", System.currentTimeMillis());
    }

    /**
     * Calls the hidden SystemProperties.get(name, default) through reflection with "" as the
     * default, so an unset property and a failed lookup both return "".
     */
    public static String getSystemProperty(String propName) {
        String value = "";
        try {
            Class envClz = Class.forName("android.os.SystemProperties");
            Method method = envClz.getMethod("get", new Class[]{String.class, String.class});
            value = (String) method.invoke(null, new Object[]{propName, ""});
        } catch (Throwable e) {
            Log.e(buildTag("SystemProperties"), "get e" + e.getMessage());
        }
        return value;
    }

    /**
     * Reads a static field by name, private ones included. A failure returns null, which cannot be
     * told apart from a field whose value is null; an instance field fails because get(null) has
     * no target.
     */
    public static Object getStaticFieldValue(Class cls, String str) {
        Object obj = null;
        try {
            Field declaredField = cls.getDeclaredField(str);
            declaredField.setAccessible(true);
            obj = declaredField.get(null);
        } catch (Throwable e) {
            logWarn("DeviceUtil", "getStaticVariableValue exception: " + e.getMessage());
        }
        return obj;
    }

    /**
     * Copies every key of the first object into the second, overwriting on conflict, and returns
     * the second object itself, mutated. For {a:1, b:2} and {b:3, c:4} the second becomes {b:2,
     * c:4, a:1}. If only one argument is null, the other is returned unchanged.
     */
    public static JSONObject mergeJson(JSONObject paramValue1, JSONObject paramValue2) {
        if (paramValue1 == null && paramValue2 == null) {
            return new JSONObject();
        } else if (paramValue1 == null && paramValue2 != null) {
            return paramValue2;
        } else if (paramValue1 != null && paramValue2 == null) {
            return paramValue1;
        }
        try {
            Iterator<String> iterator = paramValue1.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                paramValue2.put(key, paramValue1.opt(key));
            }
            return paramValue2;
        } catch (Exception e) {
            TextHelper.logExceptionMessage(e, new StringBuilder("merge error："), "ParamUtil");
            // The second object may already hold some copied keys when this fallback returns the
            // first.
            return paramValue1;
        }
    }

    /**
     * Concatenates appId and appKey, skipping empty parts, before hashing; a null appInfo throws
     * out of this method.
     */
    public static String buildHashedKey(AppInfo appInfo) {
        StringBuilder builder = new StringBuilder();
        if (!TextUtils.isEmpty(appInfo.appId)) {
            builder.append(appInfo.appId);
        }
        if (!TextUtils.isEmpty(appInfo.appKey)) {
            builder.append(appInfo.appKey);
        }
        return Base64Util.hash(builder.toString());
    }

    /**
     * Uses Java serialization; a NotSerializableException is an IOException, so a non-serializable
     * object returns null rather than throwing.
     */
    public static byte[] serialize(Object object) {
        ByteArrayOutputStream baos = null;
        ObjectOutputStream oos = null;
        try {
            baos = new ByteArrayOutputStream();
            oos = new ObjectOutputStream(baos);
            oos.writeObject(object);
            return baos.toByteArray();
        } catch (IOException e) {
            logError("DataConvertUtil", "serialize error:" + e.getMessage());
            return null;
        } finally {
            OneTrackUtil.closeQuietly(baos);
            OneTrackUtil.closeQuietly(oos);
        }
    }

    /**
     * Returns null when the bytes are not a valid stream, a class is missing, or the array is
     * null, since all of these are caught here.
     */
    public static Object deserialize(byte[] byteArray) {
        ByteArrayInputStream bais = null;
        ObjectInputStream objectInputStream = null;
        try {
            bais = new ByteArrayInputStream(byteArray);
            objectInputStream = new ObjectInputStream(bais);
            return objectInputStream.readObject();
        } catch (Exception e) {
            OneTrackUtil.logError("DataConvertUtil", "deserialize error:" + e.getMessage());
            return null;
        } finally {
            OneTrackUtil.closeQuietly(bais);
            OneTrackUtil.closeQuietly(objectInputStream);
        }
    }
}
