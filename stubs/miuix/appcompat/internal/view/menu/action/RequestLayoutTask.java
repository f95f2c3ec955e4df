// Stand-in for miuix.appcompat.internal.view.menu.action.RequestLayoutTask (MIUI UI library, not served): a posted task that lays
// the given view out again once it is measured.
package miuix.appcompat.internal.view.menu.action;

import android.view.View;

public final class RequestLayoutTask implements Runnable {
    private final View view;

    public RequestLayoutTask(View view) {
        this.view = view;
    }

    @Override
    public void run() {
        view.requestLayout();
    }
}
