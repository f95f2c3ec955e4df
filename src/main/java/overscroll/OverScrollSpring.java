/*
 * Drives an OverScrollAnimation as an offset from a fixed integer origin, starting at 0 with a
 * given velocity. The constructor opens the animation's range to the full float span. setMaxOffset
 * and setMinOffset then narrow that range to distances from the origin, clamped so that
 * origin-relative arithmetic stays within int range. start attaches the bridge as an update
 * listener and hands the animation to the OverScrollManager. It must be called on the thread of
 * the manager's animation handler, or it throws.
 */
package overscroll;

import android.util.AndroidRuntimeException;

import androidx.collection.SimpleArrayMap;

import overscroll.physics.AnimationSetup;
import overscroll.physics.OverScrollAnimation;
import overscroll.physics.OverScrollManager;
import overscroll.physics.PreloadSession;

public final class OverScrollSpring {
    public SimpleArrayMap cache;
    public final OverScrollAnimation animation;
    public final OverScrollBridge bridge = new OverScrollBridge(this);
    public float initialVelocity;
    public final int minBound;
    public final int maxBound;
    public final int origin;
    public int phase;
    public long startTime;
    public float maxOffset;
    public float minOffset;

    public OverScrollSpring(OverScrollAnimation overScrollAnimation, int i, float f) {
        this.animation = overScrollAnimation;
        overScrollAnimation.setMinValue(-3.4028235E38f);
        overScrollAnimation.setMaxValue(Float.MAX_VALUE);
        this.origin = i;
        this.initialVelocity = f;
        // Bounds keep offsets relative to the origin from overflowing an int
        int i2 = Integer.MIN_VALUE;
        int i3 = Integer.MAX_VALUE;
        // Example: an origin of 100 gives minBound = Integer.MIN_VALUE + 100, so minBound - origin
        // is exactly Integer.MIN_VALUE and does not wrap.
        if (i > 0) {
            i2 += i;
        } else if (i < 0) {
            i3 += i;
        }
        this.minBound = i2;
        this.maxBound = i3;
        overScrollAnimation.value = 0.0f;
        overScrollAnimation.running = true;
        overScrollAnimation.setVelocity(f);
    }

    public final void setMaxOffset(int i) {
        if (i > this.maxBound) {
            i = this.maxBound;
        }
        // The upper limit never drops below 0. With origin 100, an input of 150 gives a max offset
        // of 50, and an input of 80 gives 0.
        float max = Math.max(i - this.origin, 0);
        this.animation.setMaxValue(max);
        this.maxOffset = max;
    }

    public final void setMinOffset(int i) {
        if (i < this.minBound) {
            i = this.minBound;
        }
        // This mirrors setMaxOffset: with origin 100, an input of 40 gives a min offset of -60,
        // and any input above the origin gives 0.
        float min = Math.min(i - this.origin, 0);
        this.animation.setMinValue(min);
        this.minOffset = min;
    }

    public final void start() {
        OverScrollAnimation overScrollAnimation = this.animation;
        // needsCleanup is set further down when the animation starts. Once it is set, adding the
        // bridge is refused and this throws.
        if (overScrollAnimation.needsCleanup) {
            throw new UnsupportedOperationException("Error: Update listeners must be added beforethe miuix.animation.");
        }
        // The contains check keeps repeated start calls from registering the bridge twice.
        if (!overScrollAnimation.updateListeners.contains(this.bridge)) {
            overScrollAnimation.updateListeners.add(this.bridge);
        }
        AnimationSetup animationSetup = OverScrollManager.getInstance().getAnimationSetup();
        if (Thread.currentThread() == animationSetup.handler.getThread()) {
            OverScrollAnimation overScrollAnimation2 = this.animation;
            boolean z = overScrollAnimation2.needsCleanup;
            if (!z) {
                if (!z) {
                    overScrollAnimation2.needsCleanup = true;
                    // If running is false, the start value is taken from the PreloadSession held
                    // by the animation's holder. Otherwise the 0 stored by the constructor is
                    // used.
                    if (!overScrollAnimation2.running) {
                        overScrollAnimation2.value = ((PreloadSession) overScrollAnimation2.holder.delegate).value;
                    }
                    float f = overScrollAnimation2.value;
                    // setMaxOffset and setMinOffset keep the max at or above 0 and the min at or
                    // below 0, so the constructor's value of 0 always passes this check.
                    if (f > overScrollAnimation2.maxValue || f < overScrollAnimation2.minValue) {
                        throw new IllegalArgumentException("Starting value need to be in between min value and max value");
                    }
                    OverScrollManager.getInstance().addAnimation(overScrollAnimation2);
                }
            }
            this.startTime = 0;
            return;
        }
        throw new AndroidRuntimeException("Animations may only be started on the main thread");
    }
}
