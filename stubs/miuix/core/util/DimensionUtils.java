// Stand-in for the miuix dimension helper (MIUI UI library, not served): dp and px conversions.
package miuix.core.util;

import android.content.Context;
import android.util.DisplayMetrics;

public final class DimensionUtils {
    public static final int DENSITY_DEFAULT = DisplayMetrics.DENSITY_DEFAULT;

    private DimensionUtils() {
    }

    /** px to dp at the given density, rounded. */
    public static int toDensityPixels(float density, float px) {
        return density == 0f ? 0 : (int) (px / density + 0.5f);
    }

    /** dp to px at the given density, rounded. */
    public static int toScreenPixels(float density, float dp) {
        return (int) (dp * density + 0.5f);
    }

    /** dp to px at the given density, unrounded. */
    public static float toPixels(float density, float dp) {
        return dp * density;
    }

    /** dp to px with the context's density. */
    public static int dpToPx(Context context, float dp) {
        return toScreenPixels(context.getResources().getDisplayMetrics().density, dp);
    }

    /** px to dp with the context's density. */
    public static int pxToDp(Context context, float px) {
        return toDensityPixels(context.getResources().getDisplayMetrics().density, px);
    }
}
