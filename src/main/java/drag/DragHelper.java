package drag;

import android.view.View;
import android.widget.OverScroller;

/**
 * Drags and settles one view of a bottom sheet: state 0 idle, 1 dragging, 2 settling (the scroller
 * moves target; when it stops, flingTask is posted on host).
 */
public class DragHelper {
    public int state;
    public OverScroller scroller;
    public View target;
    public View host;
    public Runnable flingTask;
    public Callback holder;

    /** The callback side of the helper; behavior is the sheet it moves. */
    public static class Callback {
        public Object behavior;
    }

    public void setState(int state) {
        this.state = state;
        if (state == 0) {
            target = null;
        }
    }
}
