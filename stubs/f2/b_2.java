// Stand-in for f2.b_2, an obfuscated miuix screen helper (MIUI UI library, not served): c(context)
// tells whether the context shows in landscape.
package f2;

import android.content.Context;
import android.content.res.Configuration;

public final class b_2 {
    private b_2() {
    }

    public static boolean c(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }
}
