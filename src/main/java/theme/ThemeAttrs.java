package theme;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;

/**
 * Reads values of the context's theme attributes.
 */
public final class ThemeAttrs {
    private ThemeAttrs() {
    }

    /** The drawable the theme gives for attr, or null. */
    public static Drawable resolveDrawable(Context context, int attr) {
        TypedArray array = context.obtainStyledAttributes(new int[] {attr});
        try {
            return array.getDrawable(0);
        } finally {
            array.recycle();
        }
    }

    /** The boolean the theme gives for attr, or def when it gives none. */
    public static boolean resolveBoolean(Context context, int attr, boolean def) {
        TypedArray array = context.obtainStyledAttributes(new int[] {attr});
        try {
            return array.getBoolean(0, def);
        } finally {
            array.recycle();
        }
    }
}
