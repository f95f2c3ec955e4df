// Stand-in for miuix.appcompat.internal.widget.DialogRootView (MIUI UI library, not served): the root view of a miuix dialog; a
// marks a configuration change whose layout is still pending.
package miuix.appcompat.internal.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class DialogRootView extends FrameLayout {
    public boolean a;
    /** Set while a layout pass may be asked for directly (instead of posting it). */
    public boolean b = true;

    public DialogRootView(Context context) {
        super(context);
    }

    public DialogRootView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        a = false;
    }
}
