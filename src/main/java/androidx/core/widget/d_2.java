package androidx.core.widget;

import android.view.View;
import android.widget.ListView;

/**
 * Auto-scrolls a list while a touch rests near its edge: o while animating, m when the ramp must
 * restart, n when the list's own touch must be cancelled first; c is the touched view, q the list.
 */
public class d_2 {
    public final a_2 a = new a_2();
    public View c;
    public ListView q;
    public boolean o;
    public boolean m;
    public boolean n;

    public d_2(ListView list) {
        this.c = list;
        this.q = list;
    }

    /** Whether the list can still scroll in the direction of the velocity. */
    public boolean e() {
        int direction = (int) Math.signum(a.d);
        return direction != 0 && q.canScrollList(direction);
    }
}
