// Stand-in for miuix.appcompat.app.floatingactivity.f_2 (MIUI UI library, not served): a posted task
// on a content view; kind 0 resets its animation (FloatingAnimations.reset).
package miuix.appcompat.app.floatingactivity;

import android.view.View;

public final class f_2 implements Runnable {
    private final View view;
    private final int kind;

    public f_2(View view, int kind) {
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
