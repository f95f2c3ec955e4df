package overscroll;

import android.util.Log;

import java.util.Locale;

/**
 * Writes debug logs under the "OverScroll" tag. logFormat formats the message with Locale.US only
 * when debug logging is on.
 */
public abstract class OverScrollLog {
    /**
     * Level 3 is Log.DEBUG and level 2 is Log.VERBOSE. Both flags are read once at class load, so
     * a later change to the tag's level is not seen.
     */
    public static final boolean debugEnabled = Log.isLoggable("OverScroll", 3);
    public static final boolean verboseEnabled = Log.isLoggable("OverScroll", 2);

    public static void logDebug(String str) {
        if (debugEnabled) {
            Log.d("OverScroll", str);
        }
    }

    public static void logFormat(String str, Object... objArr) {
        if (debugEnabled) {
            Log.d("OverScroll", String.format(Locale.US, str, objArr));
        }
    }
}
