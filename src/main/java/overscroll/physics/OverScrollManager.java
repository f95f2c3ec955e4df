package overscroll.physics;

import android.util.ArrayMap;

import java.util.ArrayList;

/**
 * Runs the over-scroll animations of the main thread: each registered animation is stepped once per
 * frame until it stops (stop() leaves a null slot, compacted after the frame).
 */
public final class OverScrollManager {
    private static final ThreadLocal<OverScrollManager> INSTANCE = new ThreadLocal<>();
    public final ArrayList animations = new ArrayList();
    public final ArrayMap startTimes = new ArrayMap();
    public boolean needsCleanup;
    private AnimationSetup animationSetup;

    public static OverScrollManager getInstance() {
        OverScrollManager manager = INSTANCE.get();
        if (manager == null) {
            manager = new OverScrollManager();
            INSTANCE.set(manager);
        }
        return manager;
    }

    public AnimationSetup getAnimationSetup() {
        if (animationSetup == null) {
            animationSetup = new AnimationSetup(this);
        }
        return animationSetup;
    }

    /** Registers a started animation; the first one starts the frame callbacks. */
    @SuppressWarnings("unchecked")
    public void addAnimation(OverScrollAnimation animation) {
        if (animations.size() == 0) {
            getAnimationSetup().choreographer.postFrameCallback(getAnimationSetup().frameCallback);
        }
        if (!animations.contains(animation)) {
            animations.add(animation);
        }
    }
}
