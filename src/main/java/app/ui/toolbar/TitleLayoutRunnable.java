/*
 * Deferred action on a CollapsingTitleHelper. Action 0 routes touches anywhere in the container to
 * the title view, and any other action value sets the container background from the theme's action
 * bar item background attribute.
 */
package app.ui.toolbar;

import android.graphics.Rect;
import android.view.TouchDelegate;

import theme.ThemeAttrs;

public final class TitleLayoutRunnable implements Runnable {
    public final int action;
    public final CollapsingTitleHelper helper;

    public TitleLayoutRunnable(CollapsingTitleHelper collapsingTitleHelper, int i) {
        this.action = i;
        this.helper = collapsingTitleHelper;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0:
                // Let touches anywhere on the container reach the title view.
                CollapsingTitleHelper collapsingTitleHelper = this.helper;
                collapsingTitleHelper.getClass();
                // The bounds come from the container's current size, so this must run after
                // layout; run earlier, both sizes are zero and the delegate covers no area.
                Rect rect = new Rect(0, 0, collapsingTitleHelper.container.getWidth(), collapsingTitleHelper.container.getHeight());
                TouchDelegate touchDelegate = new TouchDelegate(rect, collapsingTitleHelper.titleView);
                collapsingTitleHelper.container.setTouchDelegate(touchDelegate);
                return;
            default:
                CollapsingTitleHelper collapsingTitleHelper2 = this.helper;
                collapsingTitleHelper2.container.setBackground(ThemeAttrs.resolveDrawable(collapsingTitleHelper2.context, android.R.attr.actionBarItemBackground));
                return;
        }
    }
}
