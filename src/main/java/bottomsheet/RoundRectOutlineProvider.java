/*
 * Gives a view a rounded-rectangle outline sized to its current width and height. The kind field
 * decides whether only the top corners or all four are rounded.
 */
package bottomsheet;

import android.graphics.Outline;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewOutlineProvider;

public final class RoundRectOutlineProvider extends ViewOutlineProvider {
    public final float radius;
    public final int kind;

    public RoundRectOutlineProvider(float radius, int kind) {
        this.kind = kind;
        this.radius = radius;
    }

    @Override
    public final void getOutline(View view, Outline outline) {
        switch (kind) {
            case 0:
                // Only the top corners are rounded
                Path path = new Path();
                int width = view.getWidth();
                int height = view.getHeight();
                float radius = this.radius;
                // Radii come in x,y pairs for top-left, top-right, bottom-right and bottom-left.
                // For example, radius 16 on a 100×200 view gives 16-pixel top corners and square
                // bottom corners.
                float[] radii = {radius, radius, radius, radius, 0.0F, 0.0F, 0.0F, 0.0F};
                float origin;
                path.addRoundRect(new RectF(origin = (0), origin, width, height), radii, Path.Direction.CW);
                outline.setConvexPath(path);
                break;
            default:
                // Any kind other than 0 rounds all four corners with the same radius.
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), this.radius);
                break;
        }
    }
}
