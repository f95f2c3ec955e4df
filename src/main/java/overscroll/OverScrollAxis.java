package overscroll;

import android.content.Context;
import android.widget.OverScroller;

import timing.AnimationClock;

/**
 * One axis of an over-scroll: a fling between bounds (setScrollRange) or a spring back into bounds
 * (fling), run by a platform OverScroller on that axis. start, current and target are positions in
 * px; pendingOffset is how far the running fling still moves.
 */
public final class OverScrollAxis {
    private final OverScroller scroller;
    public int start;
    public double current;
    public double target;
    public double origin;
    public int offset;
    public int pendingOffset;
    public long startTime;
    public int duration;
    public boolean finished = true;
    public boolean settled = true;

    public OverScrollAxis(Context context) {
        this.scroller = new OverScroller(context);
    }

    /** Flings from start with velocity (px/s) between min and max, overshooting by at most over. */
    public void setScrollRange(int start, int velocity, int min, int max, int over) {
        scroller.forceFinished(true);
        scroller.fling(start, 0, velocity, 0, min, max, 0, 0, over, 0);
        begin(start);
    }

    /** Springs back from start into [0, max]; true when a spring back was needed. */
    public boolean fling(int start, int max) {
        scroller.forceFinished(true);
        boolean springing = scroller.springBack(start, 0, 0, max, 0, 0);
        begin(start);
        if (!springing) {
            finish();
        }
        return springing;
    }

    private void begin(int start) {
        this.start = start;
        this.origin = start;
        this.current = start;
        this.target = scroller.getFinalX();
        this.pendingOffset = (int) target - start;
        this.startTime = AnimationClock.now();
        this.duration = scroller.getDuration();
        this.finished = false;
        this.settled = false;
    }

    /** Advances the axis to the current frame; true while it still moves. */
    public boolean isSpringing() {
        if (finished || !scroller.computeScrollOffset()) {
            return false;
        }
        current = scroller.getCurrX();
        offset = (int) current;
        pendingOffset = (int) target - offset;
        return !scroller.isFinished();
    }

    /** True while a follow-up phase (such as the spring back after an overshoot) is still to run. */
    public boolean isPending() {
        return !finished && !scroller.isFinished();
    }

    /** Jumps to the end position and stops. */
    public void finish() {
        scroller.forceFinished(true);
        current = target;
        offset = (int) target;
        pendingOffset = 0;
        finished = true;
        settled = true;
    }
}
