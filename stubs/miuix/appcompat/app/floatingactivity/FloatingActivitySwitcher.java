// Stand-in for miuix.appcompat.app.floatingactivity.FloatingActivitySwitcher, the miuix multi-app floating switcher (MIUI UI
// library, not served): active is set while a switcher manages the floating activities (none here); isTaskRoot(act)
// tells whether the activity is the first of its task, taskId(act) gives its task id (negative if none),
// finish(act, windowMode) finishes it, without a transition in window mode.
package miuix.appcompat.app.floatingactivity;

import android.app.Activity;

public final class FloatingActivitySwitcher {
    public static boolean active;

    private FloatingActivitySwitcher() {
    }

    public static boolean isTaskRoot(Activity activity) {
        return activity.isTaskRoot();
    }

    public static int taskId(Activity activity) {
        return activity.getTaskId();
    }

    public static void finish(Activity activity, boolean windowMode) {
        activity.finish();
        if (windowMode) {
            activity.overridePendingTransition(0, 0);
        }
    }
}
