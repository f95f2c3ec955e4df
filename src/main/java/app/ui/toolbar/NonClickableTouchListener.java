/*
 * Touch listener that lets touches through to clickable views and swallows them on views that are
 * not clickable. Returning true from onTouch stops the view's own touch handling. Every variant
 * value gives the same result.
 */
package app.ui.toolbar;

import android.view.MotionEvent;
import android.view.View;

public final class NonClickableTouchListener implements View.OnTouchListener {
    public final int variant;

    public NonClickableTouchListener(int i) {
        this.variant = i;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        boolean isClickable;
        switch (this.variant) {
            case 0:
                isClickable = view.isClickable();
                break;
            default:
                isClickable = view.isClickable();
                break;
        }
        // Consume the touch only when the view is not clickable.
        return !isClickable;
    }
}
