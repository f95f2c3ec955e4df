// Stand-in for miuix.smooth.SmoothCorner (MIUI UI library, not served): one smooth corner of a rectangle:
// set(radius, rect, ...) records its radius and which corner it is.
package miuix.smooth;

import android.graphics.RectF;

public class SmoothCorner {
    public float radius;
    public int corner;

    /** corner: 0 top-left, 1 top-right, 2 bottom-right, 3 bottom-left; offsetX/offsetY move the rect. */
    public void set(float radius, RectF rect, float offsetX, float offsetY, double smoothness, int corner) {
        this.radius = radius;
        this.corner = corner;
    }
}
