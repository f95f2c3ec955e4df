package app.log;

/**
 * Logs a failure of the tracker's own logic, under the tracker's log switch.
 */
public abstract class UserLog {
    public static void logic(String tag, String message) {
        OneTrackUtil.logError(tag, message);
    }
}
