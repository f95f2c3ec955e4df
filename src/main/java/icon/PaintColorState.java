/*
 * Wraps a Paint set to full alpha and records the last state set applied, clearing the paint's
 * color on each application.
 */
package icon;

import app.ai.format.TextHelper;

import android.graphics.Paint;

import java.util.Arrays;

public final class PaintColorState {
    public int[] states = null;
    public final Paint paint;

    public PaintColorState(Paint paint) {
        this.paint = paint;
        paint.setAlpha(255);
    }

    /**
     * Returns whether the color was nonzero before being reset to 0, so two calls in a row make
     * the second return false.
     */
    public final boolean applyStateAndReset(int[] stateSet) {
    	states = stateSet;
    	Paint p = paint;
    	int sourceColor = p.getColor();
        p.setColor(0);
        return sourceColor != 0;
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("color=#").append(Integer.toHexString(this.paint.getColor()))
                .append(", state=");
        return TextHelper.appendTwoAndGet(sb, this.states != null ? Arrays.toString(this.states) : "null",
                ", colorList=null");
    }
}
