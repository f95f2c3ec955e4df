/*
 * Stands in for a floating helper that never floats. canFloat and isFloatingMode return false,
 * createContainer hands back the given view as the container, and most lifecycle and animation
 * hooks do nothing. Its one real job is addFloatingView, which paints the remembered view's
 * background according to night mode.
 */
package floating;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import app.util.FloatingActivityHelper;
import miuix.appcompat.app.floatingactivity.FloatingActivityListener;
import theme.DarkModeUtils;

public final class EmptyFloatingLayout extends FloatingActivityHelper {
    /**
     * Set by createContainer. Until then addFloatingView does nothing and getFloatingView returns
     * null.
     */
    public View anchorView;
    public Drawable background;

    @Override
    public void onFloatingShow() {
    }

    @Override
    public boolean canFloat() {
        return false;
    }

    /**
     * The view must be a ViewGroup, or the cast throws ClassCastException.
     */
    @Override
    public ViewGroup createContainer(View view, boolean isFloating) {
        this.anchorView = view;
        return (ViewGroup) view;
    }

    @Override
    public boolean isFloatingMode() {
        return false;
    }

    @Override
    public void setFloatingMode(boolean isFloatingMode) {
    }

    @Override
    public void setFloatingListener(FloatingActivityListener listener) {
    }

    @Override
    public void addFloatingView(View view, boolean enabled) {
        View view2 = this.anchorView;
        if (view2 != null) {
            // Night mode gets a fixed ColorDrawable; otherwise whatever the background field holds
            // is applied.
            if (DarkModeUtils.isNightMode(view2.getContext())) {
                view2.setBackground(new ColorDrawable(-16777216));
                return;
            }
            view2.setBackground(this.background);
        }
    }

    @Override
    public void onFloatingDismiss() {
    }

    @Override
    public void onFloatingCreate() {

    }

    @Override
    public void setWindowMode(boolean enabled) {
    }

    @Override
    public void updateFloatingLayout() {
    }

    @Override
    public void startSlideIn() {
    }

    @Override
    public void startSlideOut() {
    }

    @Override
    public void resetContentAnim() {
    }

    @Override
    public boolean isAnimating() {
        return false;
    }

    @Override
    public View getFloatingView() {
        return this.anchorView;
    }

    @Override
    public ViewGroup.LayoutParams getFloatingLayoutParams() {
        return this.anchorView.getLayoutParams();
    }
}
