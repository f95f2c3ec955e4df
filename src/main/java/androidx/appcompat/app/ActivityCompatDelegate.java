package androidx.appcompat.app;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

/**
 * The app's compat delegate of an activity as the window-insets handler uses it: i the context,
 * j the window, y the sub-decor, t the action mode bar, A the status bar guard view, a0/b0 scratch
 * rectangles, F whether the content overlaps the action mode bar.
 */
public class ActivityCompatDelegate {
    public Context i;
    public Window j;
    public ViewGroup y;
    public View t;
    public View A;
    public Rect a0;
    public Rect b0;
    public boolean F;
    /** The action mode as CompatDelegate ends it: u its popup, v the runnable showing it, fadeAnimator the running fade, s the mode. */
    public Object u;
    public Runnable v;
    public androidx.core.view.ViewPropertyAnimatorCompat fadeAnimator;
    public Object s;

    /** Lays the sub-decor out again for the changed insets. */
    public void requestApplyInsets() {
        if (y != null) {
            y.requestApplyInsets();
        }
    }
}
