package theme;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Tells whether a context shows in night (dark) mode.
 */
public final class DarkModeUtils {
    private DarkModeUtils() {
    }

    public static boolean isNightMode(Context context) {
        return (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
    }
}
