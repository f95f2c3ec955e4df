/*
 * Takes one crash time and one stack trace, and uses them for both outputs: the formatted report
 * and the digest map. BugReportTask runs inline, on this thread, before the handler is messaged.
 * Any failure is logged and swallowed.
 */
package app.tasks;

import android.util.Log;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;

import app.context.AppUtil;
import app.log.OneTrackUtil;
import app.runtime.BugReportTask;
import app.runtime.CrashHandler;

import com.xiaomi.onetrack.diagnosis.CrashSummary;

/**
 * Reports one uncaught exception for the crash handler: the tombstone text goes out as an
 * "onetrack_bug_report" event, and the crash digest goes to the tracker's handler (message 2),
 * which checks whether the crash's logs were asked for.
 */
public final class ReportTask implements Runnable {
    public final CrashHandler crashHandler;
    public final Thread thread;
    public final Throwable throwable;
    public final int crashType;

    public ReportTask(CrashHandler crashHandler, Thread thread, Throwable throwable, int crashType) {
        this.crashHandler = crashHandler;
        this.thread = thread;
        this.throwable = throwable;
        this.crashType = crashType;
    }

    @Override
    public final void run() {
        try {
            // This single timestamp goes into both the report's Date and BugReportTask's crash
            // time, so the two always agree.
            long crashTime = System.currentTimeMillis();
            String stackTrace = Log.getStackTraceString(throwable);
            String report = crashHandler.buildReport(new Date(crashTime), thread, stackTrace);
            HashMap<String, Object> exceptionInfo = new HashMap<>();
            exceptionInfo.put("stack_trace", stackTrace);
            exceptionInfo.put("package_name", AppUtil.packageName);
            exceptionInfo.put("process_name", OneTrackUtil.getProcessName());
            // Only the stack trace, package name and process name go into the digest; the thread
            // and the time do not.
            String digest = CrashSummary.buildSummary(exceptionInfo);
            // String.valueOf turns a null exception message into the text "null" rather than
            // passing null on.
            new BugReportTask(crashHandler.tracker, String.valueOf(throwable.getMessage()), null, "java",
                    throwable.getClass().getName(), report, thread.getName(), digest, crashTime).run();
            // The payload maps the crash type "java" to a set that holds just this one digest.
            HashMap<String, HashSet<String>> crashInfo = new HashMap<>();
            HashSet<String> digests = new HashSet<>();
            digests.add(digest);
            crashInfo.put("java", digests);
            // With no handler the digest is not passed on, but the bug report event has already
            // been run.
            if (crashHandler.tracker.handler != null) {
                crashHandler.tracker.handler.obtainMessage(2, crashInfo).sendToTarget();
            }
        } catch (Throwable e) {
            // Catching Throwable means even an Error raised while reporting is only logged, never
            // thrown from run.
            Log.e(OneTrackUtil.buildTag("OneTrackExceptionHandler"), "report crash error: " + e);
        }
    }
}
