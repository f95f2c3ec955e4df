// Stand-in for miuix.view.ScaleConfig (MIUI UI library, not served): the density scaling of miuix auto-density: scale is the
// density dpi the UI is laid out for.
package miuix.view;

import android.content.res.Configuration;

public class ScaleConfig {
    public final int scale;

    public ScaleConfig(Configuration config) {
        this.scale = config.densityDpi;
    }
}
