/*
 * Drives one animated float per frame: update turns the frame timestamp into a capped time step,
 * lets the subclass's step advance value and velocity, clamps the result to the min/max bounds,
 * and publishes it to the PreloadSession and the update listeners. OverScrollManager keeps running
 * animations in a list walked by the frame callback, and stop takes this animation out of it.
 */
package overscroll.physics;

import android.util.Log;

import java.util.ArrayList;
import java.util.Locale;

import overscroll.OverScrollBridge;
import overscroll.OverScrollLog;
import overscroll.OverScrollSpring;
import widget.DelegateHolder;

public abstract class OverScrollAnimation {
    public final DelegateHolder holder;
    public float scale;
    public float velocity = 0.0f;
    public float value = Float.MAX_VALUE;
    public boolean running = false;
    public boolean needsCleanup = false;
    public float maxValue = Float.MAX_VALUE;
    /**
     * Together with the MAX_VALUE default above, the default range is the full finite float range,
     * so clamping does nothing until a bound is set.
     */
    public float minValue = -3.4028235E38f;
    public long lastFrameTime = 0;
    public final ArrayList listeners = new ArrayList();
    public final ArrayList updateListeners = new ArrayList();

    public OverScrollAnimation(PreloadSession preloadSession) {
        this.holder = new DelegateHolder(9, preloadSession);
        this.scale = 1.0f;
    }

    /**
     * On the first call after a start or stop it only records the timestamp and publishes the
     * current value, returning false without stepping. Later calls use the configured
     * frameDuration, or the elapsed nanoseconds when it is 0, capped at 16,666,666 ns, or at one
     * second when relaxedLimit is set and the configured duration is nonzero. Example: 50 ms since
     * the last frame with no configured duration steps by 16,666,666 ns.
     */
    public final boolean update(long j) {
        long frameDuration = OverScrollManager.getInstance().getAnimationSetup().frameDuration;
        boolean relaxedLimit = OverScrollManager.getInstance().getAnimationSetup().relaxedLimit;
        long j2 = this.lastFrameTime;
        if (j2 == 0) {
            this.lastFrameTime = j;
            applyValue(this.value);
            return false;
        }
        long configuredDuration = frameDuration;
        if (frameDuration == 0) {
            frameDuration = j - j2;
        }
        // Cap the step at one 60 Hz frame unless a configured duration with the relaxed limit applies.
        long min = (relaxedLimit && configuredDuration != 0) ? Math.min(frameDuration, 1000000000L) : Math.min(frameDuration, 16666666L);
        this.lastFrameTime = j;
        boolean step = step(min);
        float f = this.value;
        float f2 = this.maxValue;
        if (f >= f2) {
            f = f2;
        }
        this.value = f;
        float f3 = this.minValue;
        if (f < f3) {
            f = f3;
        }
        this.value = f;
        applyValue(f);
        if (step) {
            stop();
        }
        return step;
    }

    public final void stop() {
        this.needsCleanup = false;
        OverScrollManager overScrollManager = OverScrollManager.getInstance();
        // The slot is nulled rather than removed so the frame callback's index loop over
        // animations is not shifted mid-iteration; needsCleanup tells it to compact afterwards.
        overScrollManager.startTimes.remove(this);
        ArrayList arrayList = overScrollManager.animations;
        int indexOf = arrayList.indexOf(this);
        if (indexOf >= 0) {
            arrayList.set(indexOf, null);
            overScrollManager.needsCleanup = true;
        }
        // Resetting to 0 makes the next update after a restart take the first-frame path.
        this.lastFrameTime = 0L;
        this.running = false;
        int i = 0;
        while (i < this.listeners.size()) {
            if (this.listeners.get(i) != null) {
                this.listeners.get(i).getClass();
                throw new ClassCastException();
            }
            i++;
        }
        for (int size = this.listeners.size() - 1; size >= 0; size--) {
            if (this.listeners.get(size) == null) {
                this.listeners.remove(size);
            }
        }
    }

    public void setMaxValue(float val) {
        this.maxValue = val;
    }

    public void setMinValue(float val) {
        this.minValue = val;
    }

    /**
     * Listeners receive this.value rather than the argument, which agree for both calls in update.
     * Each bridge's spring gets the velocity and the origin plus the value truncated toward zero,
     * so 12.9 adds 12 and -3.7 adds -3.
     */
    public final void applyValue(float f) {
        ((PreloadSession) this.holder.delegate).value = f;
        int i = 0;
        while (i < this.updateListeners.size()) {
            if (this.updateListeners.get(i) != null) {
                OverScrollBridge overScrollBridge = (OverScrollBridge) this.updateListeners.get(i);
                float f2 = this.value;
                float f3 = this.velocity;
                OverScrollSpring overScrollSpring = overScrollBridge.owner;
                overScrollSpring.initialVelocity = f3;
                overScrollSpring.phase = overScrollSpring.origin + ((int) f2);
                if (OverScrollLog.verboseEnabled) {
                    Log.v("OverScroll", String.format(Locale.US, "%s updating value(%f), velocity(%f), min(%f), max(%f)", getClass().getSimpleName(), Float.valueOf(f2), Float.valueOf(f3), overScrollSpring.minOffset, overScrollSpring.maxOffset));
                }
            }
            i++;
        }
        for (int size = this.updateListeners.size() - 1; size >= 0; size--) {
            if (this.updateListeners.get(size) == null) {
                this.updateListeners.remove(size);
            }
        }
    }

    public void setVelocity(float val) {
        this.velocity = val;
    }

    public abstract boolean step(long j);
}
