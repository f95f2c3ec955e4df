package androidx.core.widget;

import android.view.View;
import android.widget.ListView;

/**
 * Auto-scrolls a list while a touch rests near its edge: animating while it runs, restartRamp when the ramp must
 * restart, cancelListTouch when the list's own touch must be cancelled first; target is the touched view, list the list.
 */
public class ListAutoScroller {
    public final AutoScrollRamp ramp = new AutoScrollRamp();
    public View target;
    public ListView list;
    public boolean animating;
    public boolean restartRamp;
    public boolean cancelListTouch;

    public ListAutoScroller(ListView list) {
        this.target = list;
        this.list = list;
    }

    /** Whether the list can still scroll in the direction of the velocity. */
    public boolean canScroll() {
        int direction = (int) Math.signum(ramp.velocity);
        return direction != 0 && list.canScrollList(direction);
    }
}
