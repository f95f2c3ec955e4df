// Stand-in for miuix.appcompat.internal.view.menu.action.b_2 (MIUI UI library, not served): a posted task that lays
// the given view out again once it is measured.
package miuix.appcompat.internal.view.menu.action;

import android.view.View;

public final class b_2 implements Runnable {
    private final View view;

    public b_2(View view) {
        this.view = view;
    }

    @Override
    public void run() {
        view.requestLayout();
    }
}
