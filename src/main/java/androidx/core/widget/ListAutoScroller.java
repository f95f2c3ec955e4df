package androidx.core.widget;

import android.view.View;
import android.widget.ListView;

/**
 * Auto-scrolls a list while a touch rests near its edge: o while animating, m when the ramp must
 * restart, n when the list's own touch must be cancelled first; c is the touched view, q the list.
 */
public class ListAutoScroller {
    public final AutoScrollRamp ramp = new AutoScrollRamp();
    public View c;
    public ListView q;
    public boolean o;
    public boolean m;
    public boolean n;

    public ListAutoScroller(ListView list) {
        this.c = list;
        this.q = list;
    }

    /** Whether the list can still scroll in the direction of the velocity. */
    public boolean canScroll() {
        int direction = (int) Math.signum(ramp.d);
        return direction != 0 && q.canScrollList(direction);
    }
}
