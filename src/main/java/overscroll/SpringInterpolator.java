/*
 * Maps animation progress onto a spring-like curve. curve scales its input by 8, follows x - (1 -
 * e^-x) below 1, then eases exponentially toward 1. getInterpolation scales the curve so an input
 * of 1 gives 1.
 */
package overscroll;

import android.view.animation.Interpolator;

public final class SpringInterpolator implements Interpolator {
    public static final float normalization = (1.0f / curve(1.0f));
    /**
     * offset is the float remainder left after scaling curve(1). Adding it to positive results
     * brings an input of 1 closer to exactly 1.
     */
    public static final float offset = (1.0f - (curve(1.0f) * normalization));

    public static float curve(float currentTime) {
        float value = currentTime * 8.0f;
        return value < 1.0f ? value - (1.0f - ((float) Math.exp((double) (-value)))) : (1.0f - ((float) Math.exp((double) (1.0f - value)))) * 0.63212055f + 0.36787945f;
    }

    @Override
    public final float getInterpolation(float f) {
        float normalization2 = curve(f) * normalization;
        return normalization2 > 0.0f ? normalization2 + offset : normalization2;
    }
}
