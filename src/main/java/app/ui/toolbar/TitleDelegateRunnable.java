/*
 * Deferred action on a ToolbarTextHelper. Action 0 makes the whole container a touch target that
 * forwards to the title view, and any other value gives the container the theme's action bar item
 * background.
 */
package app.ui.toolbar;

import android.graphics.Rect;
import android.view.TouchDelegate;

import theme.ThemeAttrs;

public final class TitleDelegateRunnable implements Runnable {
    public final int action;
    public final ToolbarTextHelper helper;

    public TitleDelegateRunnable(ToolbarTextHelper toolbarTextHelper, int i) {
        this.action = i;
        this.helper = toolbarTextHelper;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0:
                // Let touches anywhere on the container reach the title view.
                ToolbarTextHelper toolbarTextHelper = this.helper;
                toolbarTextHelper.getClass();
                // Width and height are read when the runnable runs, so it must run after layout;
                // before that both are zero and the delegate area is empty.
                Rect rect = new Rect(0, 0, toolbarTextHelper.container.getWidth(), toolbarTextHelper.container.getHeight());
                TouchDelegate touchDelegate = new TouchDelegate(rect, toolbarTextHelper.titleView);
                toolbarTextHelper.container.setTouchDelegate(touchDelegate);
                return;
            default:
                ToolbarTextHelper toolbarTextHelper2 = this.helper;
                toolbarTextHelper2.container.setBackground(ThemeAttrs.resolveDrawable(toolbarTextHelper2.context, android.R.attr.actionBarItemBackground));
                return;
        }
    }
}
