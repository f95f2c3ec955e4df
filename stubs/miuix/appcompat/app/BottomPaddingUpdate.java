// Stand-in for miuix.appcompat.app.BottomPaddingUpdate (MIUI UI library, not served): pads a dialog's button panel so
// that its bottom sits padding px above the navigation bar inset.
package miuix.appcompat.app;

import android.view.View;

public final class BottomPaddingUpdate implements Runnable {
    private final View view;
    private final int padding;
    private final int bottomInset;

    public BottomPaddingUpdate(View view, int padding, int bottomInset) {
        this.view = view;
        this.padding = padding;
        this.bottomInset = bottomInset;
    }

    @Override
    public void run() {
        view.setPaddingRelative(view.getPaddingStart(), view.getPaddingTop(), view.getPaddingEnd(),
                padding + bottomInset);
    }
}
