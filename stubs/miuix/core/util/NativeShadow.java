// Stand-in for miuix.core.util.NativeShadow, the miuix native view shadow (MIUI UI library, not served): available
// tells whether the platform View has the MIUI shadow method; set(...) sets the
// shadow through it (the short form with spread 0 and mode 0; callers pass zeros to clear it).
// Without the method both forms do nothing and callers draw their own shadow.
package miuix.core.util;

import android.view.View;

import java.lang.reflect.Method;

public final class NativeShadow {
    private static final Method SHADOW = find();
    public static final boolean available = SHADOW != null;

    private NativeShadow() {
    }

    private static Method find() {
        try {
            return View.class.getMethod("setMiShadow", int.class, float.class, float.class, float.class,
                    float.class, int.class);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }

    public static void set(View view, int color, float dx, float dy, float radius) {
        set(view, color, dx, dy, radius, 0f, 0);
    }

    public static void set(View view, int color, float dx, float dy, float radius, float spread, int mode) {
        if (SHADOW == null || view == null) {
            return;
        }
        try {
            SHADOW.invoke(view, color, dx, dy, radius, spread, mode);
        } catch (ReflectiveOperationException e) {
            android.util.Log.w("MiuiShadow", "setMiShadow failed: " + e);
        }
    }
}
