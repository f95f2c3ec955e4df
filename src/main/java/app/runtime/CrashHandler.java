/*
 * Runs as a thread's uncaught-exception handler: it logs the crash, hands a ReportTask to
 * ExecutorUtil, waits for it up to two seconds, then passes the crash on to defaultHandler if one
 * is set. buildReport turns a crash time, thread and stack trace into a tombstone-style text
 * block. The block holds the handler's creation time, device and build details, a root check,
 * process and thread ids, and the stack trace. defaultHandler is a public field that this class
 * never assigns, so chaining happens only if outside code sets it.
 */
package app.runtime;

import android.os.Build;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import app.context.AppUtil;
import app.log.ExecutorUtil;
import app.log.OneTrackUtil;
import app.tasks.ReportTask;

public final class CrashHandler implements Thread.UncaughtExceptionHandler {
    public final BaseOneTrackImp tracker;
    public Thread.UncaughtExceptionHandler defaultHandler;
    /**
     * Taken when the handler is constructed and printed as "Start time", so the report shows how
     * long the handler had been installed before the crash.
     */
    public final Date startTime = new Date();
    public final int primaryCount = 50;
    public final int secondaryCount = 50;
    public final int extendedCount = 200;
    public final boolean includeDetails = true;
    public final boolean includeExtras = true;

    public CrashHandler(BaseOneTrackImp tracker) {
        this.tracker = tracker;
    }

    public final String buildReport(Date crashTime, Thread thread, String stacktrace) {
        String packageName = AppUtil.packageName;
        String appVersion = OneTrackUtil.getAppVersionName(AppUtil.getSafeContext());
        // The fixed pattern and Locale.US keep the output the same whatever the device language,
        // with milliseconds and a numeric zone offset such as +0800.
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
        String rooted = "No";
        try {
            String[] rootPaths = OneTrackUtil.rootPaths;
            // Only the first 11 entries of rootPaths are checked, stopping at the first path that
            // exists; an array shorter than 11 throws ArrayIndexOutOfBoundsException, caught
            // below, leaving "No".
            for (int i = 0; i < 11; i++) {
                if (new File(rootPaths[i]).exists()) {
                    rooted = "Yes";
                    break;
                }
            }
        } catch (Exception e2) {
            // a failed check counts as not rooted
        }
        StringBuilder report = new StringBuilder();
        // Each value sits in single quotes: the quote opened after a label is closed by the
        // leading quote of the next append.
        report.append("*** *** *** *** *** *** *** *** *** *** *** *** *** *** *** ***")
            .append("\nTombstone maker: 'OneTrack 3.1.10'")
            .append("\nCrash type: 'java'")
            .append("\nStart time: '").append(dateFormat.format(this.startTime))
            .append("'\nCrash time: '").append(dateFormat.format(crashTime))
            .append("'\nApp ID: '").append(packageName)
            .append("'\nApp version: '").append(appVersion)
            .append("'\nRooted: '").append(rooted)
            .append("'\nAPI level: '").append(Build.VERSION.SDK_INT)
            .append("'\nOS version: '").append(Build.VERSION.RELEASE)
            .append("'\nABI list: '").append(TextUtils.join(",", Build.SUPPORTED_ABIS))
            .append("'\nManufacturer: '").append(Build.MANUFACTURER)
            .append("'\nBrand: '").append(Build.BRAND)
            .append("'\nModel: '").append(Build.MODEL)
            .append("'\nBuild fingerprint: '").append(Build.FINGERPRINT)
            .append("'\n");
        // myPid and myTid describe whatever thread runs buildReport, while name comes from the
        // thread argument, so tid and name can belong to different threads when this runs off the
        // crashing thread.
        report.append("pid: ").append(Process.myPid())
            .append(", tid: ").append(Process.myTid())
            .append(", name: ").append(thread.getName())
            .append("  >>> ").append(AppUtil.packageName)
            .append(" <<<\n");
        report.append("\n").append("java stacktrace:").append("\n").append(stacktrace).append("\n");
        return report.toString();
    }

    @Override
    public final void uncaughtException(Thread thread, Throwable throwable) {
        Log.d(OneTrackUtil.buildTag("OneTrackExceptionHandler"), "crash happened->stacktrace: " + Log.getStackTraceString(throwable));
        FutureTask<Object> futureTask = new FutureTask<>(
                new ReportTask(this, thread, throwable, 1), null);
        ExecutorUtil.execute(futureTask);
        try {
            // The bounded wait keeps a stalled report from holding the dying thread indefinitely;
            // a timeout, an interruption or a failure inside the task all end in the catch and are
            // only logged.
            futureTask.get(2L, TimeUnit.SECONDS);
        } catch (Exception e2) {
            Log.e(OneTrackUtil.buildTag("OneTrackExceptionHandler"), "handleException error :" + e2.getMessage());
        }
        // Runs after the report attempt whatever its outcome; if defaultHandler is null the method
        // simply returns.
        if (this.defaultHandler != null) {
            this.defaultHandler.uncaughtException(thread, throwable);
        }
    }
}
