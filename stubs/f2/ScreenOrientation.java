// Stand-in for f2.ScreenOrientation, an obfuscated miuix screen helper (MIUI UI library, not served): isLandscape(context)
// tells whether the context shows in landscape.
package f2;

import android.content.Context;
import android.content.res.Configuration;

public final class ScreenOrientation {
    private ScreenOrientation() {
    }

    public static boolean isLandscape(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }
}
