// Stand-in for xcrash.XCrash (the crash-capture library, not served): initHooker installs an
// uncaught-exception hook that logs the crash under the app key, then hands it to the previous handler.
package xcrash;

import android.content.Context;
import android.util.Log;

public final class XCrash {
    private static volatile boolean installed;

    private XCrash() {
    }

    public static synchronized void initHooker(Context context, String appKey) {
        if (installed) {
            return;
        }
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        final String process = context.getApplicationInfo().processName;
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
            Log.e("XCrash", "crash in " + process + " thread " + thread.getName() + " (" + appKey + ")", error);
            if (previous != null) {
                previous.uncaughtException(thread, error);
            }
        });
        installed = true;
    }
}
