package timing;

import android.view.animation.AnimationUtils;

/** The clock that animations measure their progress with (milliseconds, same as the frame clock). */
public final class AnimationClock {
    private AnimationClock() {
    }

    public static long now() {
        return AnimationUtils.currentAnimationTimeMillis();
    }
}
