// Stand-in for miuix.smooth.d_2 (MIUI UI library, not served): one smooth corner: a(radius, rect, ...) places it. The curve starts
// radius * (1 + smoothness) from the corner along each side (clamped to half the side).
package miuix.smooth;

import android.graphics.PointF;
import android.graphics.RectF;

public class d_2 {
    public float radius;
    public int corner;
    /** The corner point of the rectangle. */
    public final PointF vertex = new PointF();
    /** How far from the vertex the curve leaves each side. */
    public float extent;

    /** corner: 0 top-left, 1 top-right, 2 bottom-right, 3 bottom-left; offsetX/offsetY move the rect. */
    public void a(float radius, RectF rect, float offsetX, float offsetY, double smoothness, int corner) {
        this.radius = radius;
        this.corner = corner;
        float x = (corner == 0 || corner == 3) ? rect.left : rect.right;
        float y = (corner == 0 || corner == 1) ? rect.top : rect.bottom;
        vertex.set(x + offsetX, y + offsetY);
        float limit = Math.min(rect.width(), rect.height()) / 2f;
        extent = (float) Math.min(limit, radius * (1 + smoothness));
    }
}
