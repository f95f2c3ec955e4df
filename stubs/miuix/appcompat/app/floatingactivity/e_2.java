// Stand-in for miuix.appcompat.app.floatingactivity.e_2, the miuix multi-app floating switcher (MIUI UI
// library, not served): a is set while a switcher manages the floating activities (none here); a(act)
// tells whether the activity is the first of its task, b(act) gives its task id (negative if none),
// c(act, windowMode) finishes it, without a transition in window mode.
package miuix.appcompat.app.floatingactivity;

import android.app.Activity;

public final class e_2 {
    public static boolean a;

    private e_2() {
    }

    public static boolean a(Activity activity) {
        return activity.isTaskRoot();
    }

    public static int b(Activity activity) {
        return activity.getTaskId();
    }

    public static void c(Activity activity, boolean windowMode) {
        activity.finish();
        if (windowMode) {
            activity.overridePendingTransition(0, 0);
        }
    }
}
