// Stand-in for miuix.appcompat.app.floatingactivity.ContentAnimTask (MIUI UI library, not served): a posted task
// on a content view; kind 0 resets its animation (FloatingAnimations.reset).
package miuix.appcompat.app.floatingactivity;

import android.view.View;

public final class ContentAnimTask implements Runnable {
    private final View view;
    private final int kind;

    public ContentAnimTask(View view, int kind) {
        this.view = view;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind == 0) {
            FloatingAnimations.reset(view);
        }
    }
}
