/*
 * Dismisses the sheet on a single tap that DragTouchListener forwards from the container. A tap
 * counts only when dragging is enabled, no animation is running and the activity is not finishing;
 * it notifies, measures dismissDistance, calls listener b() and h(2), then animates to state 2.
 * Every tap is reported as consumed.
 */
package floating;

import android.view.GestureDetector;
import android.view.MotionEvent;

public final class TapGestureListener extends GestureDetector.SimpleOnGestureListener {
    public final FloatingActivityLayout owner;

    public TapGestureListener(FloatingActivityLayout floatingActivityLayout) {
        this.owner = floatingActivityLayout;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent motionEvent) {
        FloatingActivityLayout floatingActivityLayout = owner;
        if (floatingActivityLayout.dragEnabled && !floatingActivityLayout.animating && !floatingActivityLayout.activity.isFinishing()) {
            floatingActivityLayout.notifyBeforeDismiss();
            floatingActivityLayout.computeDismissDistance();
            if (floatingActivityLayout.listener != null) {
                floatingActivityLayout.listener.b();
            }
            if (floatingActivityLayout.listener != null) {
                floatingActivityLayout.listener.h(2);
            }
            floatingActivityLayout.animateToState(2, true);
        }
        return true;
    }



}
