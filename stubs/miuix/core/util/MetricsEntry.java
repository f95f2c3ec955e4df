// Stand-in for the miuix window-metrics record (MIUI UI library, not served) that
// WindowMetricsCache fills: window size in px and dp, density, window-mode flags, dirty marks.
package miuix.core.util;

import android.graphics.Point;

public final class MetricsEntry {
    public Point size;
    public Point dpSize;
    public float density;
    public int dpIndex;
    /** 0x2001-0x2004 for the freeform shapes, 0x1001-0x1003 for split screen, 0 for full screen. */
    public int windowFlags;
    public boolean metricsDirty;
    public boolean configDirty;

    /** The window size class of a dp size: 0 compact (under 600 dp wide), 1 medium (under 840), 2 expanded. */
    public static int windowType(int widthDp, int heightDp) {
        return widthDp < 600 ? 0 : widthDp < 840 ? 1 : 2;
    }
}
