/*
 * Runs one Choreographer frame for every animation in the manager's list, then compacts nulled
 * slots and reposts itself while any animation remains.
 */
package overscroll.physics;

import android.os.SystemClock;
import android.util.ArrayMap;
import android.view.Choreographer;

import java.util.ArrayList;

public final class OverScrollFrameCallback implements Choreographer.FrameCallback {
    public final AnimationSetup owner;

    public OverScrollFrameCallback(AnimationSetup owner) {
        this.owner = owner;
    }

    @Override
    public final void doFrame(long frameTimeNanos) {
        OverScrollManager manager = (OverScrollManager) this.owner.bridge.owner;
        manager.getClass();
        long uptimeMillis = SystemClock.uptimeMillis();
        int i = 0;
        ArrayList arrayList;
        while (true) {
            // The size is reread each pass, and stop nulls slots instead of removing them, so
            // indices stay valid while updates end animations.
            arrayList = manager.animations;
            if (i >= arrayList.size()) {
                break;
            }
            OverScrollAnimation overScrollAnimation = (OverScrollAnimation) arrayList.get(i);
            if (overScrollAnimation != null) {
                ArrayMap arrayMap = manager.startTimes;
                Long l = (Long) arrayMap.get(overScrollAnimation);
                // An animation with a recorded start time is first updated only once that
                // uptime-millisecond time is strictly earlier than now, and its entry is removed
                // then; one without an entry updates every frame.
                if (l != null) {
                    if (l.longValue() < uptimeMillis) {
                        arrayMap.remove(overScrollAnimation);
                        overScrollAnimation.update(frameTimeNanos);
                    }
                } else {
                    overScrollAnimation.update(frameTimeNanos);
                }
            }
            i++;
        }
        if (manager.needsCleanup) {
            for (int size = arrayList.size() - 1; size >= 0; size--) {
                if (arrayList.get(size) == null) {
                    arrayList.remove(size);
                }
            }
            manager.needsCleanup = false;
        }
        // With no animations left nothing is reposted, so frames stop until something posts the
        // callbacks again.
        if (arrayList.size() > 0) {
            AnimationSetup animationSetup = manager.getAnimationSetup();
            Choreographer choreographer = animationSetup.choreographer;
            choreographer.postVsyncCallback(animationSetup.vsyncCallback);
            choreographer.postFrameCallback(animationSetup.frameCallback);
        }
    }
}
